package com.bigkoo.pickerview.view;

import com.bigkoo.pickerview.listener.OnDismissListener;

import java.util.List;

// SKELETON
public class OptionsPickerView<T> {
    public void setPicker(List<T> options1) { }
    public void setNPicker(List<T> o1, List<T> o2, List<T> o3) { }
    public void setSelectOptions(int o1) { }
    public void setSelectOptions(int o1, int o2, int o3) { }
    public void setOnDismissListener(OnDismissListener l) { }
    public void returnData() { }
    public boolean isShowing() { return false; }
    public void show() { }
    public void dismiss() { }
}
