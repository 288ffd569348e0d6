package com.bigkoo.pickerview.view;

import com.bigkoo.pickerview.listener.OnDismissListener;

import java.util.Calendar;

// SKELETON
public class TimePickerView {
    public void setDate(Calendar date) { }
    public void setOnDismissListener(OnDismissListener l) { }
    public void returnData() { }
    public void show() { }
    public void dismiss() { }
}
