package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

// Stand-in for the outside picker library's listener (no registry serves it).
public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
