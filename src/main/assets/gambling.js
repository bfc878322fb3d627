// Gambling choice: shown under an ad tagged GAMBLING, which LoadAdUseCase wraps in div#GamblingChoiceWrapper.
// The user may refuse gambling ads; the choice is kept by the SDK and sent with later ad requests.
(function () {
  var wrapper = document.getElementById('GamblingChoiceWrapper');
  if (!wrapper) return;
  var button = document.createElement('button');
  button.id = 'GamblingChoiceRefuse';
  button.textContent = 'Hide gambling ads';
  button.onclick = function () {
    window.mraid.setGamblingPreference(true);
    wrapper.style.display = 'none';
  };
  wrapper.appendChild(button);
})();
