// Resumes the Hindi player's main video at the saved seconds and reports its progress through
// window.styloProgress, which Sports calls every second: -1 no main video yet, -2 just resumed,
// 0 finished, otherwise the whole seconds played. Sports puts the saved seconds and the dub's
// length in seconds (0 when unknown, which tells the main video from a shorter advert) in place.
(function () {
  if (window.styloProgress) return;
  var start = START_TIME, expected = EXPECTED_LENGTH, moved = false, told = false;
  function main() {
    var best = null;
    document.querySelectorAll('video').forEach(function (video) {
      if (video.readyState === 0 || !isFinite(video.duration) || video.duration <= 0) return;
      if (expected > 0 && Math.abs(video.duration - expected) > Math.max(30, expected * 0.1)) return;
      if (!best || video.duration > best.duration) best = video;
    });
    return best;
  }
  window.styloProgress = function () {
    var video = main();
    if (!video) return -1;
    if (video.ended) return 0;
    if (start > 0 && !moved) {
      moved = true;
      if (video.currentTime < start) video.currentTime = start;
      return -1;
    }
    if (moved && !told) {
      told = true;
      return -2;
    }
    return video.currentTime < 1 ? -1 : Math.floor(video.currentTime);
  };
})();
