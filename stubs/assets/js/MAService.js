/*
 * Stand-in for the outside mini-program JS runtime's service-side API layer, which cannot be had.
 * Own minimal code: a global `wx` whose calls map to WeixinJSBridge.invoke (success/fail/complete
 * picked by errMsg), App()/Page() registration, and the app and page events the native side and
 * the pages send (onAppRoute, onAppEnterForeground/Background, onPullDownRefresh, "tap").
 */
var wx = {}, App, Page, getApp;
(function (bridge) {
    var app = {}, defs = {}, pages = {};
    function call(target, name, arg) {
        if (target && typeof target[name] === 'function') target[name](arg);
    }
    function api(name) {
        return function (o) {
            o = o || {};
            return bridge.invoke(name, o, function (res) {
                call(o, /:ok/.test(res.errMsg) ? 'success' : 'fail', res);
                call(o, 'complete', res);
            });
        };
    }
    ['navigateTo', 'navigateBack', 'switchTab', 'navigateToMiniProgram', 'navigateBackMiniProgram',
        'setStorage', 'getStorage', 'stopPullDownRefresh'].forEach(function (name) { wx[name] = api(name); });
    App = function (o) {
        app = o;
        call(app, 'onLaunch', __wxConfig.appLaunchInfo);
    };
    getApp = function () { return app; };
    Page = function (path, o) { defs[path] = o; };
    bridge.on('onAppRoute', function (data, webviewId) {
        var page = pages[webviewId];
        if (!page) {
            var def = defs[data.path] || {};
            page = pages[webviewId] = Object.create(def);
            page.route = data.path;
            page.data = JSON.parse(JSON.stringify(def.data || {}));
            page.setData = function (d) {
                for (var k in d) page.data[k] = d[k];
                bridge.publish('setData', d, [webviewId]);
            };
            call(page, 'onLoad', data.query);
        }
        call(page, 'onShow');
    });
    bridge.on('onAppEnterForeground', function (data) { call(app, 'onShow', data); });
    bridge.on('onAppEnterBackground', function (data) { call(app, 'onHide', data); });
    bridge.on('onPullDownRefresh', function (data, webviewId) { call(pages[webviewId], 'onPullDownRefresh'); });
    bridge.on('tap', function (data, webviewId) { call(pages[webviewId], data.handler, data); });
})(WeixinJSBridge);
