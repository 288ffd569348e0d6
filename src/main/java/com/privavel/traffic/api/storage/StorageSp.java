/*
 * Implements StorageInterface on a private SharedPreferences file: values pass through EncryptUtil
 * on write and on read, and every key is stored with a fixed prefix. The prefix lets
 * clearAllStorage remove only entries written through this class and leave other keys in the same
 * file.
 */
package com.privavel.traffic.api.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.privavel.traffic.common.EncryptUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class StorageSp implements StorageInterface {
    private SharedPreferences mSharedPreferences;
    private Context mContext;

    private StorageSp(Context context, String name) {
        mContext = context;
        mSharedPreferences = mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static StorageInterface newInstance(Context context, String spname) {
        return new StorageSp(context, spname);
    }

    @Override
    public boolean putString(String key, String value) {
        // Only the value is encrypted; the key is stored as the prefix plus the key.
        value = EncryptUtil.getInstance(mContext).encrypt(value);

        boolean ret = false;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(getPrefix() + key, value);

        // Below Gingerbread, commit writes synchronously and returns its result; later versions
        // use apply, which writes in the background, so true is returned before the write
        // finishes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            ret = editor.commit();
        } else {
            editor.apply();
            ret = true;
        }

        return ret;

    }

    @Override
    public String getString(String key) {
        String str = mSharedPreferences.getString(getPrefix() + key, null);
        str = EncryptUtil.getInstance(mContext).decrypt(str);
        return str;
    }

    @Override
    public boolean clearAllStorage() {
        boolean ret = false;

        Map<String, ?> map = mSharedPreferences.getAll();
        // A result of false here means there was nothing to clear, not that a write failed.
        if (map == null || map.isEmpty())
            return false;

        ArrayList<String> keyList = new ArrayList<>();
        Set<String> keySet = map.keySet();
        String prefix = getPrefix();

        for (String key: keySet) {
            if (key.startsWith(prefix)) {
                keyList.add(key);
            }
        }

        if (keyList.isEmpty())
            return false;

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        for (String key: keyList) {
            editor.remove(key);
        }
        // Unlike putString, clear and remove commit synchronously and return the write result.
        ret = editor.commit();
        return ret;
    }

    @Override
    public boolean remove(String key) {
        boolean ret = false;

        // Any exception leaves ret false.
        try {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.remove(getPrefix() + key);
            ret = editor.commit();

        } catch (Exception ex) {

        }

        return ret;
    }

    private String getPrefix() {
        return "qlin_sp_key_";
    }
}
