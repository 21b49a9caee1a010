// Loaded by CouponWebView once the coupon page has finished: joins the page to window.AiDeal.
(function () {
  var container = document.getElementById('zc-plugincontainer');
  window.injectCouponCode = function (code) {
    var targets = document.querySelectorAll('.zc-coupon-code');
    if (targets.length === 0 && container) {
      var span = document.createElement('span');
      span.className = 'zc-coupon-code';
      container.appendChild(span);
      targets = [span];
    }
    for (var i = 0; i < targets.length; i++) targets[i].textContent = code;
  };
  window.getOffsetWidth = function () {
    return Math.round(container ? container.offsetWidth : document.body.offsetWidth);
  };
  function wire(selector, action) {
    var nodes = document.querySelectorAll(selector);
    for (var i = 0; i < nodes.length; i++) nodes[i].onclick = function (e) { e.stopPropagation(); action(); };
  }
  wire('.zc-close', function () { AiDeal.close(); });
  wire('.zc-copy', function () { AiDeal.copyCode(); });
})();
