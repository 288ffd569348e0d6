package com.bigkoo.pickerview.view;

import android.content.Context;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

/**
 * Stand-in for the outside picker library's time picker (no registry serves it), own small code:
 * NumberPicker columns for the flagged fields of year, month, day, hour, minute, second, kept
 * within the range given; returnData hands the wheels' date to the select listener.
 */
public class TimePickerView extends BasePickerView {
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    private final NumberPicker[] wheels = new NumberPicker[6];
    private final OnTimeSelectListener selectListener;
    private final Calendar start;
    private final Calendar end;
    private Calendar date = Calendar.getInstance();

    /** type: which of year, month, day, hour, minute, second get a column; start/end may be null. */
    public TimePickerView(Context context, int layoutRes, CustomListener customListener,
                          OnTimeSelectListener selectListener, boolean[] type, Calendar start, Calendar end) {
        super(context, layoutRes, customListener);
        this.selectListener = selectListener;
        this.start = start;
        this.end = end;
        for (int i = 0; i < wheels.length; i++) {
            if (type[i]) {
                wheels[i] = addWheel();
                wheels[i].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        setDate(fromWheels());
                    }
                });
            }
        }
        setDate(date);
    }

    /** The date the wheels show; a day past the end of the month turned to becomes its last day. */
    private Calendar fromWheels() {
        Calendar c = (Calendar) date.clone();
        c.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < wheels.length; i++) {
            if (wheels[i] != null && i != 2) {
                c.set(FIELDS[i], wheels[i].getValue() - (i == 1 ? 1 : 0));
            }
        }
        int day = wheels[2] != null ? wheels[2].getValue() : date.get(Calendar.DAY_OF_MONTH);
        c.set(Calendar.DAY_OF_MONTH, Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        return c;
    }

    public void setDate(Calendar calendar) {
        date = (Calendar) calendar.clone();
        if (start != null && date.before(start)) {
            date = (Calendar) start.clone();
        } else if (end != null && date.after(end)) {
            date = (Calendar) end.clone();
        }
        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH);
        boolean startYear = start != null && year == start.get(Calendar.YEAR);
        boolean endYear = end != null && year == end.get(Calendar.YEAR);
        boolean startMonth = startYear && month == start.get(Calendar.MONTH);
        boolean endMonth = endYear && month == end.get(Calendar.MONTH);
        int[] min = {start != null ? start.get(Calendar.YEAR) : 1900, startYear ? start.get(Calendar.MONTH) + 1 : 1,
                startMonth ? start.get(Calendar.DAY_OF_MONTH) : 1, 0, 0, 0};
        int[] max = {end != null ? end.get(Calendar.YEAR) : 2100, endYear ? end.get(Calendar.MONTH) + 1 : 12,
                endMonth ? end.get(Calendar.DAY_OF_MONTH) : date.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59};
        for (int i = 0; i < wheels.length; i++) {
            if (wheels[i] != null) {
                wheels[i].setMinValue(min[i]);
                wheels[i].setMaxValue(max[i]);
                wheels[i].setValue(date.get(FIELDS[i]) + (i == 1 ? 1 : 0));
            }
        }
    }

    public void returnData() {
        if (selectListener != null) {
            selectListener.onTimeSelect(fromWheels().getTime(), null);
        }
    }
}
