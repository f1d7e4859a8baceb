// Keeps playback steady for a remote-control user. Injected by Base.monitor into every player
// page, live (true) for Tuner and not (false) for Player and the Hindi player.
(function () {
  if (window.styloSteady) return;
  window.styloSteady = true;
  // The page may not open pop-up windows.
  window.open = function () { return null; };
  if (!LIVE_MODE) return;
  // A live video that stalls or pauses by itself is set playing again.
  var last = new WeakMap();
  setInterval(function () {
    document.querySelectorAll('video').forEach(function (video) {
      if (video.ended || video.readyState === 0 || !last.has(video) && video.paused) {
        last.set(video, video.currentTime);
        return;
      }
      if (video.paused || last.get(video) === video.currentTime) {
        var played = video.play();
        if (played && played.catch) played.catch(function () {});
      }
      last.set(video, video.currentTime);
    });
  }, 3000);
})();
