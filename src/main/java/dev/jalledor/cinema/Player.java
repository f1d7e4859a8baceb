/*
 * Full-screen activity that plays one video URL from its launch intent in a WebView and steers the
 * page's video element through injected JavaScript driven by remote-control keys. dispatchKeyEvent
 * routes keys to command, options or episode, while main-frame errors set the shared failed flag
 * that show, load and key handling consult. While resumed, the save task stores the playback
 * position under key, and the result sent back before finish asks the caller to move episode or
 * switch player.
 */
package dev.jalledor.cinema;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

public class Player extends Base {

    /**
     * manual passes keys straight to the page's own controls; failed means the main frame errored
     * and OK reloads; active is true only between onResume and onPause.
     */
    WebView web;String url,key,name;View custom;WebChromeClient.CustomViewCallback exit;boolean failed,manual,active;TextView hud;
    /**
     * save reposts itself every 6 seconds; onResume starts it and onPause removes it.
     */
    Runnable hide=()->hud.setVisibility(View.GONE),save=new Runnable(){public void run(){record();handler.postDelayed(this,6000);}};

    /**
     * The message hides after 3.8 seconds unless loading failed, so an error stays visible.
     */
    void show(String m){handler.removeCallbacks(hide);hud.setText(m);hud.bringToFront();hud.setVisibility(View.VISIBLE);if(!failed)handler.postDelayed(hide,3800);}

    void hideMessage(){hide.run();}

    void load(){manual=false;failed=false;playbackStart(name,this::load);web.loadUrl(url,Collections.singletonMap("Referer","https://player-site.example/"));}

    protected void onCreate(Bundle b){super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);url=getIntent().getStringExtra("url");key="time."+getIntent().getStringExtra("key");name=getIntent().getStringExtra("name");
        root.setBackgroundColor(Color.BLACK);
        // The WebView constructor can throw when the system WebView is missing, so the activity
        // ends before web is used.
        try{web=new WebView(this);}catch(Throwable t){toast("Install or update Android System WebView to play videos.");finish();return;}
        root.addView(web,MATCH_PARENT,MATCH_PARENT);
        web.setBackgroundColor(Color.BLACK);
        hud=label("",42,422,876,83,17,white,true);hud.setOnClickListener(v->{if(failed)load();else hideMessage();});
        hud.setMaxLines(2);hud.setGravity(Gravity.CENTER);hud.setBackground(shape(0xdf181724,15,0));
        WebSettings s=web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setSupportMultipleWindows(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.setDownloadListener((u,a,d,t,size)->{});
        web.setWebViewClient(new WebViewClient(){
            // Returning true cancels the load, so the page can never navigate its main frame away,
            // and subframe navigations are allowed only over https; the initial loadUrl does not
            // pass through here.
            public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){return r.isForMainFrame()||!"https".equals(r.getUrl().getScheme());}
            public void onReceivedError(WebView v,WebResourceRequest r,WebResourceError e){if(r.isForMainFrame())error();}
            public void onReceivedHttpError(WebView v,WebResourceRequest r,WebResourceResponse res){if(r.isForMainFrame())error();}
            // For vidy.st, after 18 seconds a falsy currentTime (no video, or still at 0) counts
            // as stuck and prompts the user.
            public void onPageFinished(WebView v,String u){if(!failed){playbackReady();monitor(v,false);hideMessage();if(url.startsWith("https://www.vidy.st/"))handler.postDelayed(()->{if(active&&web!=null&&!failed)web.evaluateJavascript("!!document.querySelector('video')?.currentTime",r->{if("false".equals(r)&&active)show("Still loading…   Go back to try another player");});},18000);}}
            // Returning true keeps the app alive after the renderer dies; the dead view is
            // detached and destroyed and the activity closes.
            public boolean onRenderProcessGone(WebView v,RenderProcessGoneDetail d){root.removeView(v);web=null;v.destroy();toast("Player closed. Try another source.");finish();return true;}
        });
        web.setWebChromeClient(new WebChromeClient(){
            // Only one full-screen view at a time: a second request is dismissed at once.
            public void onShowCustomView(View v,CustomViewCallback c){if(custom!=null){c.onCustomViewHidden();return;}custom=v;exit=c;root.addView(v,MATCH_PARENT,MATCH_PARENT);v.requestFocus();immersive();hideMessage();}
            public void onHideCustomView(){closeCustom();}
        });
        web.requestFocus();load();
    }

    /**
     * Also runs from onDestroy, so it tolerates no custom view and a null web.
     */
    void closeCustom(){if(custom!=null){root.removeView(custom);custom=null;exit.onCustomViewHidden();if(web!=null)web.requestFocus();immersive();}}

    void error(){failed=true;playbackError();}

    /**
     * Saves whole seconds only after 8 seconds with a finite duration; within 15 seconds of the
     * end it stores 0, e.g. 1290.4 of 1300 stores 0 while 600.7 stores 600. A -1 or unparsable
     * answer leaves the saved time alone.
     */
    void record(){if(web==null||!url.startsWith("https://www.vidy.st/"))return;web.evaluateJavascript("(()=>{let v=document.querySelector('video');return v&&v.currentTime>8&&isFinite(v.duration)?(v.duration-v.currentTime<15?0:Math.floor(v.currentTime)):-1})()",r->{try{int s=Integer.parseInt(r);if(s>=0)prefs.edit().putInt(key,s).apply();}catch(Exception ignored){}});}

    void command(int key){
        // Left and rewind seek back, right and fast forward seek on, play and pause do just that,
        // and any other key toggles.
        boolean left=key==KeyEvent.KEYCODE_DPAD_LEFT||key==KeyEvent.KEYCODE_MEDIA_REWIND,seek=left||key==KeyEvent.KEYCODE_DPAD_RIGHT||key==KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
        String script=seek?"v.currentTime=Math.max(0,v.currentTime"+(left?"-10":"+10")+")":key==KeyEvent.KEYCODE_MEDIA_PLAY?"v.play()":key==KeyEvent.KEYCODE_MEDIA_PAUSE?"v.pause()":"v.paused?v.play():v.pause()";
        // Among videos with some data it picks the playing one first, then the widest, and reports
        // true only if the script ran.
        web.evaluateJavascript("(()=>{let v=Array.from(document.querySelectorAll('video')).filter(x=>x.readyState>0).sort((a,b)=>Number(a.paused)-Number(b.paused)||b.clientWidth-a.clientWidth)[0];if(!v||!v.readyState)return false;try{"+script+";return true}catch(e){return false}})()",r->{
            if(web==null||!active)return;
            // no usable video element answered, so hand the key to the page instead
            if(!"true".equals(r)){int target=seek?(left?KeyEvent.KEYCODE_DPAD_LEFT:KeyEvent.KEYCODE_DPAD_RIGHT):ok(key)?KeyEvent.KEYCODE_DPAD_CENTER:key==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE?KeyEvent.KEYCODE_SPACE:key;
                web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,target));web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,target));}
            if(seek)show(left?"−10 seconds":"+10 seconds");else hideMessage();
        });}

    /**
     * The caller gets next to pick the neighbouring episode, with its alt flag echoed back.
     */
    void episode(boolean next){record();setResult(RESULT_OK,new Intent().putExtra("next",next).putExtra("alt",getIntent().getBooleanExtra("alt",false)));finish();}

    void options(){
        boolean series=getIntent().getBooleanExtra("series",false),direct=url.contains("youtube-nocookie.com")||url.startsWith("https://rumble.com/");
        String[] items=series?new String[]{"Play / pause","Player controls","Reload video","Next episode","Previous episode"}:new String[]{"Play / pause","Player controls","Reload video"};
        if(!direct)items=Arrays.copyOf(items,items.length+1);
        if(!direct)items[items.length-1]="Switch player";
        // Switch player is always the last entry: index 3 for films, 5 for series, so it never
        // clashes with the episode entries at 3 and 4.
        int switchAt=direct?-1:items.length-1;
        new AlertDialog.Builder(this).setTitle(name).setItems(items,(d,which)->{
            if(which==switchAt&&which>=3){record();setResult(RESULT_OK,new Intent().putExtra("switch",true).putExtra("alt",getIntent().getBooleanExtra("alt",false)));finish();}
            else if(which==0)command(KeyEvent.KEYCODE_DPAD_CENTER);else if(which==1){manual=true;web.requestFocus();hideMessage();}else if(which==2)load();else episode(which==3);
        }).show();
    }

    public boolean dispatchKeyEvent(KeyEvent e){
        int k=e.getKeyCode();
        // In manual mode Back only leaves manual mode instead of closing the player.
        if(k==KeyEvent.KEYCODE_BACK&&manual){if(e.getAction()==KeyEvent.ACTION_UP){manual=false;hideMessage();}return true;}
        if((k==KeyEvent.KEYCODE_MEDIA_NEXT||k==KeyEvent.KEYCODE_MEDIA_PREVIOUS)&&getIntent().getBooleanExtra("series",false)){if(e.getAction()==KeyEvent.ACTION_UP)episode(k==KeyEvent.KEYCODE_MEDIA_NEXT);return true;}
        if(k==KeyEvent.KEYCODE_BACK||k==KeyEvent.KEYCODE_MEDIA_STOP) {if(e.getAction()==KeyEvent.ACTION_UP){record();finish();}return true;}
        if(web==null)return super.dispatchKeyEvent(e);
        // Up and Down open the menu unless manual mode passes them to the page.
        if(k==KeyEvent.KEYCODE_MENU||(!manual&&(k==KeyEvent.KEYCODE_DPAD_UP||k==KeyEvent.KEYCODE_DPAD_DOWN))){if(e.getAction()==KeyEvent.ACTION_UP){manual=false;options();}return true;}
        if(failed&&ok(k)){if(e.getAction()==KeyEvent.ACTION_UP)load();return true;}
        // Acts on key-down only; holding a seek key fires on every sixth repeat, so repeat counts
        // 0, 6 and 12 give three 10-second jumps. Both key-down and key-up are consumed.
        if((!manual&&(ok(k)||k==KeyEvent.KEYCODE_DPAD_LEFT||k==KeyEvent.KEYCODE_DPAD_RIGHT))||k==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE||k==KeyEvent.KEYCODE_MEDIA_PLAY||k==KeyEvent.KEYCODE_MEDIA_PAUSE||k==KeyEvent.KEYCODE_MEDIA_REWIND||k==KeyEvent.KEYCODE_MEDIA_FAST_FORWARD||k==KeyEvent.KEYCODE_SPACE){if(e.getAction()==KeyEvent.ACTION_DOWN&&(e.getRepeatCount()==0||e.getRepeatCount()%6==0&&(k==KeyEvent.KEYCODE_DPAD_LEFT||k==KeyEvent.KEYCODE_DPAD_RIGHT||k==KeyEvent.KEYCODE_MEDIA_REWIND||k==KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)))command(k);return true;}
        return super.dispatchKeyEvent(e);
    }

    protected void onResume(){super.onResume();active=true;if(web!=null){web.onResume();handler.postDelayed(save,6000);}}

    /**
     * Recording comes first so the stored time reflects playback before the videos pause and the
     * WebView suspends.
     */
    protected void onPause(){active=false;handler.removeCallbacks(save);if(web!=null){record();web.evaluateJavascript("document.querySelectorAll('video').forEach(v=>v.pause())",null);web.onPause();}super.onPause();}

    /**
     * closeCustom runs first so the custom view's callback is told before the WebView is
     * destroyed.
     */
    protected void onDestroy(){closeCustom();if(web!=null){root.removeView(web);web.destroy();web=null;}super.onDestroy();}
}
