package com.privavel.traffic.api.media.compress;

import android.content.Context;

import java.io.File;

import org.json.JSONArray;

// SKELETON: compile-only placeholder, to be replaced by the real implementation.
public class Luban {
    public static Luban with(Context context, File dest, JSONArray sizeType, int index) { return new Luban(); }
    public Luban load(File file) { return this; }
    public Luban setCompressListener(OnCompressListener listener) { return this; }
    public void launch() { }
}
