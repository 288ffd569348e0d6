package me.imid.swipebacklayout.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

// SKELETON: compile-only placeholder, to be replaced by the stand-in.
public class SwipeBackLayout extends FrameLayout {
    public SwipeBackLayout(Context context) { super(context); }
    public void setContentView(View view) { }
    public void setScrimColor(int color) { }
    public void setEnableGesture(boolean enable) { }
    public void addSwipeListener(SwipeListener listener) { }
    public interface SwipeListener {
        void onScrollStateChange(int state, float scrollPercent);
        void onEdgeTouch(int edgeFlag);
        void onScrollOverThreshold();
    }
    public interface SwipeListenerEx extends SwipeListener {
        void onContentViewSwipedBack();
    }
}
