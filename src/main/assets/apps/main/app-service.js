App({
    onLaunch: function (options) { this.scene = options.scene; }
});

Page('pages/index/index.html', {
    data: {visits: 0},
    onLoad: function () {
        var page = this;
        wx.getStorage({key: 'visits', complete: function (res) {
            var visits = (+res.data || 0) + 1;
            page.setData({visits: visits, scene: getApp().scene});
            wx.setStorage({key: 'visits', data: visits});
        }});
    },
    toDetail: function () { wx.navigateTo({url: 'pages/detail/detail.html?id=1'}); },
    toList: function () { wx.switchTab({url: 'pages/list/list.html'}); },
    toSecond: function () { wx.navigateToMiniProgram({appId: 'wxa1000000000002', extraData: {from: 'home'}}); }
});

Page('pages/list/list.html', {
    onPullDownRefresh: function () { wx.stopPullDownRefresh(); },
    toDetail: function (e) { wx.navigateTo({url: 'pages/detail/detail.html?id=' + e.id}); }
});

Page('pages/detail/detail.html', {
    onLoad: function (query) { this.setData({id: query.id || '-'}); },
    back: function () { wx.navigateBack({delta: 1}); }
});
