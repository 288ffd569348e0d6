package com.bigkoo.pickerview.listener;

// SKELETON
public interface OnDismissListener {
    void onDismiss(Object o);
}
