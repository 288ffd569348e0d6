/*
 * Drives the storage and network bridge calls of a started launcher through Harness.invoke on the
 * service dispatcher. Asynchronous calls are read back from the callback recorded under the id
 * passed as the last argument; the Sync variants pass 0 and return their JSON answer directly,
 * which Util.JSONObject parses. The storage tests also look into the app's shared preferences file
 * and the key list that getStorageInfo reports. The network test changes Robolectric's
 * connectivity and Wi-Fi state between calls, so each answer reflects the device state set just
 * before it. A step before each test resets the StoreManager singleton so every test starts with
 * its own store.
 */
package com.privavel.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.privavel.traffic.api.storage.StoreManager;
import com.privavel.traffic.common.EncryptUtil;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Storage and network state.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageNetworkJobTest {

    /**
     * Runs before every test; without it the singleton built in an earlier test would still be the
     * one every storage call in this test reaches.
     */
    @Before
    public void freshStoreManager() throws Exception {
        // StoreManager keeps the first caller's context; each test has a new application.
        Field instance = StoreManager.class.getDeclaredField("mInstance");
        // The field is private, so the access check must be lifted before writing; null as the
        // target is how a static field is set.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Each async call here uses its own callback id (2 to 11), so every callback read belongs to
     * exactly one request.
     */
    @Test
    public void storageRoundTripsEncryptedAtRest() {
        Harness h = Harness.started();
        ServiceJSDispatcher s = h.service();
        h.invoke(s, "setStorage", "{\"key\":\"city\",\"data\":\"Lisboa\"}", 2);
        assertEquals("setStorage:ok", Harness.callback(s, 2).optString("errMsg"));
        h.invoke(s, "getStorage", "{\"key\":\"city\"}", 3);
        assertEquals("Lisboa", Harness.callback(s, 3).optString("data"));
        assertEquals("setStorageSync:ok", Util.JSONObject(h.invoke(s, "setStorageSync", "{\"key\":\"n\",\"data\":7}", 0)).optString("errMsg"));
        assertEquals(7, Util.JSONObject(h.invoke(s, "getStorageSync", "{\"key\":\"n\"}", 0)).optInt("data"));

        // The file named after the app id holds the entries: the key appears with the qlin_sp_key_
        // prefix, but the stored value Lisboa must not appear anywhere in the dump, so it is kept
        // only in cipher form. The dump is also the assertion message, so a failure shows it.
        String prefs = h.activity.getSharedPreferences("minapp-storage-wxa1000000000001", Context.MODE_PRIVATE).getAll().toString();
        assertTrue(prefs, prefs.contains("qlin_sp_key_city"));
        assertFalse(prefs, prefs.contains("Lisboa"));

        // Keys are listed in the order they were first stored: city, then n.
        h.invoke(s, "getStorageInfo", "{}", 4);
        assertEquals("[\"city\",\"n\"]", Harness.callback(s, 4).optJSONArray("keys").toString());
        h.invoke(s, "removeStorage", "{\"key\":\"city\"}", 5);
        assertEquals("removeStorage:ok", Harness.callback(s, 5).optString("errMsg"));
        assertEquals("[\"n\"]", Util.JSONObject(h.invoke(s, "getStorageInfoSync", "{}", 0)).optJSONArray("keys").toString());
        h.invoke(s, "getStorage", "{\"key\":\"city\"}", 6);
        assertEquals("getStorage:fail data not found", Harness.callback(s, 6).optString("errMsg"));
        // a key that is part of another key is a whole entry of the list of its own
        h.invoke(s, "setStorage", "{\"key\":\"cartTotal\",\"data\":3}", 8);
        h.invoke(s, "setStorage", "{\"key\":\"cart\",\"data\":1}", 9);
        h.invoke(s, "getStorageInfo", "{}", 10);
        assertEquals("[\"n\",\"cartTotal\",\"cart\"]", Harness.callback(s, 10).optJSONArray("keys").toString());
        // Total is only a suffix of cartTotal and cart only a prefix of it; neither removal may
        // touch cartTotal, which is still listed afterwards and still reads 3.
        h.invoke(s, "removeStorageSync", "{\"key\":\"Total\"}", 0);
        h.invoke(s, "removeStorage", "{\"key\":\"cart\"}", 11);
        assertEquals("[\"n\",\"cartTotal\"]", Util.JSONObject(h.invoke(s, "getStorageInfoSync", "{}", 0)).optJSONArray("keys").toString());
        assertEquals(3, Util.JSONObject(h.invoke(s, "getStorageSync", "{\"key\":\"cartTotal\"}", 0)).optInt("data"));

        // Clearing empties the key list as well, so a later read of n fails like a key never
        // stored; the sync failure text has a colon after fail where the async one has a space.
        h.invoke(s, "clearStorage", "{}", 7);
        assertEquals("clearStorage:ok", Harness.callback(s, 7).optString("errMsg"));
        assertEquals("[]", Util.JSONObject(h.invoke(s, "getStorageInfoSync", "{}", 0)).optJSONArray("keys").toString());
        assertEquals("getStorageSync:fail:data not found", Util.JSONObject(h.invoke(s, "getStorageSync", "{\"key\":\"n\"}", 0)).optString("errMsg"));
    }

    @Test
    public void storageRefusesInvalidKeys() {
        Harness h = Harness.started();
        ServiceJSDispatcher s = h.service();
        h.invoke(s, "setStorage", "{\"data\":1}", 2);
        assertEquals("setStorage:fail key cannot be empty", Harness.callback(s, 2).optString("errMsg"));
        h.invoke(s, "removeStorage", "{\"key\":\"\"}", 3);
        assertEquals("removeStorage:fail data is invalidate", Harness.callback(s, 3).optString("errMsg"));
        h.invoke(s, "getStorage", "{\"key\":\"\"}", 4);
        assertEquals("getStorage:fail data is invalidate", Harness.callback(s, 4).optString("errMsg"));
        assertEquals("setStorageSync:fail:key not exist", Util.JSONObject(h.invoke(s, "setStorageSync", "{\"key\":\"\"}", 0)).optString("errMsg"));
        assertEquals("getStorageSync:fail:invalid data", Util.JSONObject(h.invoke(s, "getStorageSync", "{}", 0)).optString("errMsg"));
        assertEquals("removeStorageSync:fail:invalid data", Util.JSONObject(h.invoke(s, "removeStorageSync", "{}", 0)).optString("errMsg"));
        // what is not this key's cipher text reads as missing
        EncryptUtil util = EncryptUtil.getInstance(h.activity);
        // Null input and a string that is no cipher text both give null instead of an exception,
        // while a value encrypted by the same instance decrypts back to itself.
        assertNull(util.decrypt(null));
        assertNull(util.decrypt("not-a-cipher"));
        assertEquals("x", util.decrypt(util.encrypt("x")));
    }

    /**
     * Asks for the network type under the given callback id and returns only the networkType
     * field; callers pass a fresh id per call.
     */
    private static String networkType(Harness h, int id) {
        h.invoke(h.service(), "getNetworkType", "{}", id);
        return Harness.callback(h.service(), id).optString("networkType");
    }

    @Test
    public void networkStateFollowsTheDevice() {
        Harness h = Harness.started();
        ConnectivityManager cm = (ConnectivityManager) h.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the answer is none.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("none", networkType(h, 2));
        // Each row is a connectivity type and a telephony subtype: EDGE must map to 2g, HSPA to
        // 3g, LTE to 4g, and Wi-Fi gives wifi with subtype 0. Ids 3 to 6 keep the four answers
        // apart.
        int[][] cases = {{ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE},
                {ConnectivityManager.TYPE_WIFI, 0}};
        String[] expected = {"2g", "3g", "4g", "wifi"};
        for (int i = 0; i < cases.length; i++) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    cases[i][0], cases[i][1], true, NetworkInfo.State.CONNECTED));
            assertEquals(expected[i], networkType(h, 3 + i));
        }

        // Taken from the application context; after startWifi this manager must report Wi-Fi
        // enabled.
        WifiManager wifi = (WifiManager) h.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        h.invoke(h.service(), "startWifi", "{}", 10);
        assertEquals("startWifi:ok", Harness.callback(h.service(), 10).optString("errMsg"));
        assertTrue(wifi.isWifiEnabled());
        // The connection info is set after startWifi, and getConnectedWifi reports the SSID and
        // BSSID the shadow holds at the time of the call.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(wifi).setConnectionInfo(info);
        h.invoke(h.service(), "getConnectedWifi", "{}", 11);
        JSONObject found = Harness.callback(h.service(), 11).optJSONObject("wifi");
        assertEquals("HomeNet", found.optString("SSID"));
        assertEquals("00:11:22:33:44:55", found.optString("BSSID"));
        // on mobile data the access point name is no Wi-Fi SSID
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        // The Wi-Fi info was reset just above, so the only name available is the mobile network's
        // extra info, internet; the check passes only if that name is not copied into the SSID.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        shadowOf(mobile).setExtraInfo("internet");
        shadowOf(cm).setActiveNetworkInfo(mobile);
        h.invoke(h.service(), "getConnectedWifi", "{}", 12);
        String ssid = Harness.callback(h.service(), 12).optJSONObject("wifi").optString("SSID");
        assertFalse(ssid, ssid.equals("internet"));
    }
}
