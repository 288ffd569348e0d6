package com.bigkoo.pickerview.listener;

import android.view.View;

// SKELETON
public interface CustomListener {
    void customLayout(View v);
}
