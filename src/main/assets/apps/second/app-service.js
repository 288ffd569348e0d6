App({
    onLaunch: function (options) { this.referrer = (options.referrerInfo || {}).appId || 'none'; }
});

Page('pages/home/home.html', {
    onLoad: function () { this.setData({from: getApp().referrer}); },
    next: function () { wx.navigateTo({url: 'pages/next/next.html'}); },
    back: function () { wx.navigateBackMiniProgram({extraData: {done: true}}); }
});

Page('pages/next/next.html', {
    back: function () { wx.navigateBack({delta: 1}); }
});
