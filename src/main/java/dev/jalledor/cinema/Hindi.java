/*
 * Static helpers that spot the two show names in a title, build preference keys for a title or
 * episode, and check or extract ids of v plus 3 to 18 lowercase letters or digits.
 */
package dev.jalledor.cinema;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Hindi{
 static final Pattern NAME=Pattern.compile("(?i)\\b(?:doraemon|doreamon|shin[\\s‐‑–—-]*chan)\\b");
 static boolean matches(String text){return NAME.matcher(text).find();}
 /**
  * Folds spellings so "Shin - Chan" and "shinchan" compare equal in alias.
  */
 static String normalize(String text){return text.toLowerCase(Locale.ROOT).replace("doreamon","doraemon").replaceAll("shin[\\s‐‑–—-]+chan","shinchan");}
 static boolean alias(String title,String haystack){return matches(title)&&normalize(haystack).contains(normalize(title));}
 static String key(String id,int tmdbId,boolean tv,int season,int episode){
  // An empty id falls back to the number, e.g. tmdb 42, season 1, episode 3 gives
  // hindi.tmdb42.s1e3.
  return"hindi."+(id.isEmpty()?"tmdb"+tmdbId:id)+(tv?".s"+season+"e"+episode:".movie");}
 static boolean valid(String value){return value!=null&&value.matches("v[a-z0-9]{3,18}");}
 static String extract(String html){
  Matcher matcher=Pattern.compile("https://rumble\\.com/embed/(v[a-z0-9]{3,18})(?:/|[?])").matcher(html);
  return matcher.find()?matcher.group(1):"";}
 static boolean watch(String url){return url.matches("https://(?:www\\.)?rumble\\.com/v[a-z0-9]+-[a-zA-Z0-9._%-]+\\.html");}
}
