package com.bigkoo.pickerview.listener;

import android.view.View;

// Stand-in for the outside picker library's listener (no registry serves it).
public interface CustomListener {
    void customLayout(View v);
}
