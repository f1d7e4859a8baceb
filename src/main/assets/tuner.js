// Brings the page's video to fill the page and starts it. Injected by Tuner when a channel or
// event page finishes loading and by Sports on watch pages; Tuner polls window.styloPlaying.
(function () {
  if (window.styloTuner) return;
  window.styloTuner = true;
  function main() {
    var best = null;
    document.querySelectorAll('video').forEach(function (video) {
      var box = video.getBoundingClientRect();
      if (!best || box.width * box.height > best.area) best = { video: video, area: box.width * box.height };
    });
    return best && best.video;
  }
  function tune() {
    var video = main();
    if (!video) return;
    if (!video.styloFilled) {
      video.styloFilled = true;
      video.setAttribute('playsinline', '');
      video.style.cssText += ';position:fixed!important;left:0!important;top:0!important;' +
        'width:100vw!important;height:100vh!important;max-width:none!important;max-height:none!important;' +
        'z-index:2147483647!important;background:#000!important;object-fit:contain!important;';
      document.documentElement.style.overflow = 'hidden';
      document.body.style.overflow = 'hidden';
    }
    if (video.paused && !video.ended) {
      var played = video.play();
      if (played && played.catch) played.catch(function () { video.muted = true; video.play().catch(function () {}); });
    }
    // Really playing: not paused, with data, and time moving.
    if (!video.paused && video.readyState > 2 && video.currentTime > 0) window.styloPlaying = true;
  }
  tune();
  setInterval(tune, 500);
})();
