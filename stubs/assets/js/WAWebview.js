/*
 * Stand-in for the outside mini-program JS runtime (page side), which cannot be had.
 * Own minimal code: the same WeixinJSBridge as WAService.js over the page's "WeixinJSCore", the
 * service's "setData" shown in the elements whose data-bind names a key, and initReady once the
 * page content (the <page> element that PageWebView.loadContent adds) is in the document.
 */
var WeixinJSBridge = (function (core) {
    var callbacks = {}, handlers = {}, nextId = 1;
    function parse(s) {
        try { return JSON.parse(s); } catch (e) { return s; }
    }
    function invoke(api, args, callback) {
        var id = nextId++;
        if (callback) callbacks[id] = callback;
        var ret = core.invokeHandler(api, JSON.stringify(args || {}), id);
        if (ret) {
            delete callbacks[id];
            ret = parse(ret);
            if (callback) callback(ret);
            return ret;
        }
    }
    function invokeCallbackHandler(id, res) {
        var callback = callbacks[id];
        delete callbacks[id];
        if (callback) callback(typeof res === 'string' ? parse(res) : res);
    }
    function publish(event, data, webviewIds) {
        core.publishHandler(event, JSON.stringify(data || {}), JSON.stringify(webviewIds || []));
    }
    function on(event, handler) {
        (handlers[event] = handlers[event] || []).push(handler);
    }
    function subscribeHandler(event, data, webviewId, ext) {
        var list = handlers[event] || [];
        for (var i = 0; i < list.length; i++) list[i](data, webviewId, ext);
    }
    return {invoke: invoke, invokeCallbackHandler: invokeCallbackHandler, publish: publish,
        on: on, subscribe: on, subscribeHandler: subscribeHandler};
})(WeixinJSCore);
WeixinJSBridge.on('setData', function (data) {
    for (var key in data) {
        var els = document.querySelectorAll('[data-bind="' + key + '"]');
        for (var i = 0; i < els.length; i++) els[i].textContent = data[key];
    }
});
(function () {
    var timer = setInterval(function () {
        if (document.getElementsByTagName('page').length) {
            clearInterval(timer);
            WeixinJSBridge.invoke('initReady', {});
        }
    }, 16);
})();
