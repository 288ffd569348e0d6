package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

// SKELETON
public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
