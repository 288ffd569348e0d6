package com.bigkoo.pickerview.listener;

// Stand-in for the outside picker library's listener (no registry serves it).
public interface OnDismissListener {
    void onDismiss(Object o);
}
