package com.bigkoo.pickerview.view;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.List;

/**
 * Stand-in for the outside picker library's options picker (no registry serves it), own small
 * code: up to three NumberPicker columns, one per non-empty list; a column turned by the user
 * reports the three current indexes to the change listener, returnData to the select listener.
 */
public class OptionsPickerView<T> extends BasePickerView {
    private final NumberPicker[] wheels = new NumberPicker[3];
    /** The positions asked for by setSelectOptions or turned to, kept for the next setNPicker. */
    private final int[] selected = new int[3];
    private final OnOptionsSelectListener selectListener;

    public OptionsPickerView(Context context, int layoutRes, CustomListener customListener,
                             OnOptionsSelectListener selectListener, final OnOptionsSelectChangeListener changeListener) {
        super(context, layoutRes, customListener);
        this.selectListener = selectListener;
        for (int i = 0; i < wheels.length; i++) {
            final int column = i;
            wheels[i] = addWheel();
            wheels[i].setVisibility(View.GONE);
            wheels[i].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    selected[column] = newVal;
                    if (changeListener != null) {
                        changeListener.onOptionsSelectChanged(wheels[0].getValue(), wheels[1].getValue(), wheels[2].getValue());
                    }
                }
            });
        }
    }

    public void setPicker(List<T> options1) {
        setNPicker(options1, null, null);
    }

    /** An empty or null list gives no column. */
    public void setNPicker(List<T> o1, List<T> o2, List<T> o3) {
        fill(wheels[0], o1, selected[0]);
        fill(wheels[1], o2, selected[1]);
        fill(wheels[2], o3, selected[2]);
    }

    private static <T> void fill(NumberPicker wheel, List<T> items, int position) {
        int n = items == null ? 0 : items.size();
        String[] values = new String[Math.max(n, 1)];
        values[0] = "";
        for (int i = 0; i < n; i++) {
            values[i] = String.valueOf(items.get(i));
        }
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(values.length - 1);
        wheel.setDisplayedValues(values);
        wheel.setValue(Math.max(0, Math.min(position, values.length - 1)));
        wheel.setVisibility(n == 0 ? View.GONE : View.VISIBLE);
    }

    public void setSelectOptions(int o1) {
        setSelectOptions(o1, selected[1], selected[2]);
    }

    public void setSelectOptions(int o1, int o2, int o3) {
        int[] positions = {o1, o2, o3};
        for (int i = 0; i < wheels.length; i++) {
            selected[i] = positions[i];
            wheels[i].setValue(Math.max(0, Math.min(positions[i], wheels[i].getMaxValue())));
        }
    }

    public void returnData() {
        if (selectListener != null) {
            selectListener.onOptionsSelect(wheels[0].getValue(), wheels[1].getValue(), wheels[2].getValue(), null);
        }
    }
}
