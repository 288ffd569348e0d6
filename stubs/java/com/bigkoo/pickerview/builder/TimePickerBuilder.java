package com.bigkoo.pickerview.builder;

import android.content.Context;

import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

import java.util.Calendar;

// SKELETON
public class TimePickerBuilder {
    public TimePickerBuilder(Context context, OnTimeSelectListener listener) { }
    public TimePickerBuilder setLayoutRes(int res, CustomListener listener) { return this; }
    public TimePickerBuilder setRangDate(Calendar start, Calendar end) { return this; }
    public TimePickerBuilder setType(boolean[] type) { return this; }
    public TimePickerView build() { return new TimePickerView(); }
}
