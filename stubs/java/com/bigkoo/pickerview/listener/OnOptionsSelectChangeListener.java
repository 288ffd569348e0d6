package com.bigkoo.pickerview.listener;

// SKELETON
public interface OnOptionsSelectChangeListener {
    void onOptionsSelectChanged(int options1, int options2, int options3);
}
