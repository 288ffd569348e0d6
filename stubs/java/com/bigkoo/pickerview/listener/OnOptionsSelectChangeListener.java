package com.bigkoo.pickerview.listener;

// Stand-in for the outside picker library's listener (no registry serves it).
public interface OnOptionsSelectChangeListener {
    void onOptionsSelectChanged(int options1, int options2, int options3);
}
