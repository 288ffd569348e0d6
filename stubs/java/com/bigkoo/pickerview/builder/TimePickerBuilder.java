package com.bigkoo.pickerview.builder;

import android.content.Context;

import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

import java.util.Calendar;

/**
 * Stand-in for the outside picker library's time builder (no registry serves it): collects the
 * layout, columns, range and listener and builds the TimePickerView.
 */
public class TimePickerBuilder {
    private final Context context;
    private final OnTimeSelectListener selectListener;
    private int layoutRes;
    private CustomListener customListener;
    private Calendar start;
    private Calendar end;
    // year, month, day, hour, minute, second
    private boolean[] type = {true, true, true, false, false, false};

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        this.context = context;
        this.selectListener = listener;
    }

    public TimePickerBuilder setLayoutRes(int res, CustomListener listener) {
        layoutRes = res;
        customListener = listener;
        return this;
    }

    public TimePickerBuilder setRangDate(Calendar start, Calendar end) {
        this.start = start;
        this.end = end;
        return this;
    }

    /** A null type keeps the year, month and day columns. */
    public TimePickerBuilder setType(boolean[] type) {
        if (type != null) {
            this.type = type;
        }
        return this;
    }

    public TimePickerView build() {
        return new TimePickerView(context, layoutRes, customListener, selectListener, type, start, end);
    }
}
