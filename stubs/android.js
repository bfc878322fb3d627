// Stand-in for the SDK's CDN script sdk/android.js (the CDN can't be had here), served by stubs/adserver.py.
// Defines the three functions that OptOutBridgeWebView calls once an ad page has finished.

// Sets the page's viewport to the device width at scale 1 (ads with noScaling)
function setMetaScale() {
  var meta = document.querySelector('meta[name="viewport"]');
  if (!meta) {
    meta = document.createElement('meta');
    meta.name = 'viewport';
    document.head.appendChild(meta);
  }
  meta.content = 'width=device-width, initial-scale=1, maximum-scale=1';
}

// The page's rendered height in CSS px
function getRenderedHeight() {
  return Math.ceil(Math.max(document.body.scrollHeight, document.documentElement.scrollHeight));
}

// Scales an ad of adWidth x adHeight CSS px to fit maxWidth x maxHeight device px
function resizeAdToFit(maxWidth, maxHeight, adWidth, adHeight) {
  setMetaScale();
  var scale = Math.min(maxWidth / adWidth, maxHeight / adHeight) / (window.devicePixelRatio || 1);
  document.body.style.transformOrigin = '0 0';
  document.body.style.transform = 'scale(' + scale + ')';
}
