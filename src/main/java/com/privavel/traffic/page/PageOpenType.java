package com.privavel.traffic.page;

/**
 * How a page was opened. toString gives the route name sent to the scripts with onAppRoute.
 */
public enum PageOpenType {
    APP_LAUNCH("appLaunch"),
    NAVIGATE_TO("navigateTo"),
    NAVIGATE_BACK("navigateBack"),
    REDIRECT_TO("redirectTo"),
    RE_LAUNCH("reLaunch"),
    AUTO_RE_LAUNCH("autoReLaunch"),
    SWITCH_TAB("switchTab");

    private final String mName;

    PageOpenType(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
