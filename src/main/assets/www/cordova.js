/*
 * Bridge between the pages of the app's web views and the native side.
 * SeuWebView inlines this file (after setting window.iPortal.context) when a page has
 * window.iPortal; SimpleServer serves it at /www/cordova.js. Only block comments and explicit
 * semicolons here: the inlined copy runs through a javascript: URL, whose line breaks are dropped.
 * The native object is window._suAndroidCall (service/js/JsInterface):
 * exec(json) runs a service action and later calls the named callback with {result, desc, data}.
 */
(function (w) {
	var p = w.iPortal = w.iPortal || {};
	if (p.isReady) {
		return;
	}
	var seq = 0;
	p.context = p.context || {};
	p._cb = {};
	function str(v) {
		return (typeof v === "object") ? JSON.stringify(v) : String(v);
	}
	/* iPortal.exec("WindowService", "closeWindow", {result: "..."}, function (r) {}) */
	p.exec = function (service, action, params, callback) {
		var id = "c" + (++seq), args = {}, k, r;
		params = params || {};
		for (k in params) {
			if (params.hasOwnProperty(k) && params[k] !== null && params[k] !== undefined) {
				args[k] = str(params[k]);
			}
		}
		p._cb[id] = function (res) {
			delete p._cb[id];
			if (typeof callback === "function") {
				callback(res);
			}
		};
		r = w._suAndroidCall.exec(JSON.stringify({service: service, action: action, params: args, callback: "iPortal._cb." + id}));
		return r ? JSON.parse(r) : null;
	};
	p.isReady = true;
	if (typeof p.onReady === "function") {
		p.onReady(p);
	}
})(window);
