/*
 * Stand-in for the outside mini-program JS runtime (service side), which cannot be had.
 * Own minimal code: the WeixinJSBridge over the native "WeixinJSCore" object.
 * invoke -> invokeHandler (a non-empty return is a sync answer), answers come back through
 * invokeCallbackHandler; publish -> publishHandler; subscribeHandler reaches the on/subscribe handlers.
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
