/*
 * Opens pickers and the date or time dialog from the page dispatcher, then answers them as a user
 * would. It turns wheels with slow touch drags and clicks the dialog's finish or cancel view, then
 * checks the callback each call finally gets. The current dialog comes from
 * ShadowDialog.getLatestDialog, and its columns are the visible NumberPickers found under its
 * decor view. Column turns in a multi-picker reach the page as onMultiPickerViewChange events, and
 * updateMultiPickerView refills a column while the dialog is open. A second test pops a pushed
 * page with a swipe from the left edge.
 */
package com.privavel.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.privavel.traffic.page.Page;
import com.privavel.traffic.page.PageJSDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Pickers, turned and answered as a user does, and the page swipe back.
 */
@RunWith(RobolectricTestRunner.class)
public class PickerJobTest {

    /**
     * Walks depth-first in child order, so list positions follow the column order on screen.
     * Hidden NumberPickers are skipped, so the count is the number of columns shown, and the
     * children of a NumberPicker are never searched.
     */
    private static List<NumberPicker> wheels(View view, List<NumberPicker> out) {
        if (view instanceof NumberPicker) {
            if (view.getVisibility() == View.VISIBLE) {
                out.add((NumberPicker) view);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                wheels(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private static List<NumberPicker> wheels(Dialog dialog) {
        return wheels(dialog.getWindow().getDecorView(), new ArrayList<NumberPicker>());
    }

    private static void touch(View view, int action, float x, float y, long time) {
        // Builds a single-pointer event with the given down and event time, dispatches it straight
        // to the view, and recycles it.
        MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Drags the wheel up slowly, as a finger does, until it shows the next value. */
    private static void turnForward(Harness h, NumberPicker wheel) {
        // Moves the finger up one pixel per step, 100 ms apart, so the wheel scrolls without
        // flinging. It stops as soon as the value reaches the next one or the drag covers the
        // wheel's height.
        int target = wheel.getValue() + 1;
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(wheel, MotionEvent.ACTION_DOWN, x, y, t);
        for (int i = 1; i < wheel.getHeight() && wheel.getValue() != target; i++) {
            touch(wheel, MotionEvent.ACTION_MOVE, x, y - i, t += 100);
        }
        // Lifts the finger one wheel height above the start. The 500 ms idle lets any settle run
        // before the value is checked to have moved exactly one step.
        touch(wheel, MotionEvent.ACTION_UP, x, y - wheel.getHeight(), t + 100);
        h.idle(500);
        assertEquals(target, wheel.getValue());
    }

    private static void press(Harness h, Dialog dialog, int id) {
        // Clicks the view with that id, then idles so that dismissal and the callback can run.
        dialog.findViewById(id).performClick();
        h.idle(500);
    }

    @Test
    public void pickersAnswerWithTheWheelsValues() throws Exception {
        Harness h = Harness.started();
        PageJSDispatcher page = h.pageDispatcher();

        // one column: turned from "b" to "c", then finished
        h.invoke(page, "showPickerView", "{\"array\":[\"a\",\"b\",\"c\"],\"current\":1}", 2);
        h.idle(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<NumberPicker> columns = wheels(dialog);
        assertEquals(1, columns.size());
        turnForward(h, columns.get(0));
        press(h, dialog, R.id.tv_finish);
        assertFalse(dialog.isShowing());
        JSONObject res = Harness.callback(page, 2);
        assertEquals("showPickerView:ok", res.optString("errMsg"));
        assertEquals(2, res.optInt("index"));
        assertEquals("c", res.optString("value"));

        h.invoke(page, "showPickerView", "{\"array\":[\"a\",\"b\"]}", 3);
        h.idle(500);
        press(h, ShadowDialog.getLatestDialog(), R.id.tv_cancel);
        // Cancel answers with errMsg "showPickerView:cancel" on the same callback id.
        assertEquals("showPickerView:cancel", Harness.callback(page, 3).optString("errMsg"));

        // three columns: a change of the second reaches the page, whose update refills it
        h.invoke(page, "showMultiPickerView", "{\"array\":[[\"a\",\"b\"],[\"x\",\"y\"],[\"1\",\"2\"]],\"current\":[1,0,0]}", 4);
        h.idle(500);
        dialog = ShadowDialog.getLatestDialog();
        columns = wheels(dialog);
        assertEquals(3, columns.size());
        turnForward(h, columns.get(1));
        List<String> changes = Harness.events(page, "onMultiPickerViewChange");
        assertEquals(1, changes.size());
        assertTrue(changes.get(0), changes.get(0).contains("\"column\":1") && changes.get(0).contains("\"current\":1"));
        // Refills column 1 with three values and resets it to index 0 while the dialog stays open.
        // The column after it then shows the fixed label asserted below as its first value.
        h.invoke(page, "updateMultiPickerView", "{\"column\":1,\"current\":0,\"array\":[\"p\",\"q\",\"r\"]}", 5);
        assertEquals("updateMultiPickerView:ok", Harness.callback(page, 5).optString("errMsg"));
        assertEquals(0, columns.get(1).getValue());
        assertEquals("r", columns.get(1).getDisplayedValues()[2]);
        assertEquals("全部", columns.get(2).getDisplayedValues()[0]);
        // a turn of the refilled column back to the old position is reported too
        turnForward(h, columns.get(1));
        changes = Harness.events(page, "onMultiPickerViewChange");
        assertTrue(changes.get(1), changes.get(1).contains("\"column\":1") && changes.get(1).contains("\"current\":1"));
        press(h, dialog, R.id.tv_finish);
        res = Harness.callback(page, 4);
        assertEquals("showMultiPickerView:ok", res.optString("errMsg"));
        // Finish reports column 0 unchanged at 1, the refilled column at 1 and the last column at
        // 0.
        assertEquals("[1,1,0]", res.optJSONArray("current").toString());
        h.invoke(page, "updateMultiPickerView", "{\"column\":1,\"current\":0,\"array\":[\"p\"]}", 6);
        // Once the dialog is closed there is no open multi-picker to update, so the call fails
        // with "not found".
        assertEquals("updateMultiPickerView:fail not found", Harness.callback(page, 6).optString("errMsg"));
        // without "current" every column starts at its first value
        h.invoke(page, "showMultiPickerView", "{\"array\":[[\"a\",\"b\"],[\"x\",\"y\"]]}", 10);
        h.idle(500);
        press(h, ShadowDialog.getLatestDialog(), R.id.tv_finish);
        assertEquals("[0,0,0]", Harness.callback(page, 10).optJSONArray("current").toString());

        // date: the day turned within the range; time: the minute turned
        h.invoke(page, "showDatePickerView", "{\"mode\":\"date\",\"current\":\"2024-02-28\",\"range\":{\"start\":\"2020-01-01\",\"end\":\"2024-02-29\"}}", 7);
        h.idle(500);
        dialog = ShadowDialog.getLatestDialog();
        columns = wheels(dialog);
        assertEquals(3, columns.size());
        assertEquals(2024, columns.get(0).getMaxValue());
        assertEquals(2, columns.get(1).getMaxValue());
        turnForward(h, columns.get(2));
        press(h, dialog, R.id.tv_finish);
        assertEquals("2024-02-29", Harness.callback(page, 7).optString("value"));

        h.invoke(page, "showDatePickerView", "{\"mode\":\"time\",\"current\":\"09:30\",\"range\":{\"start\":\"00:00\",\"end\":\"23:59\"}}", 8);
        h.idle(500);
        dialog = ShadowDialog.getLatestDialog();
        columns = wheels(dialog);
        assertEquals(2, columns.size());
        // The second of the two time wheels is the minute, so one turn moves 09:30 to 09:31.
        turnForward(h, columns.get(1));
        press(h, dialog, R.id.tv_finish);
        res = Harness.callback(page, 8);
        assertEquals("showDatePickerView:ok", res.optString("errMsg"));
        assertEquals("09:31", res.optString("value"));

        // An empty range object still opens the dialog, which is then cancelled.
        h.invoke(page, "showDatePickerView", "{\"mode\":\"time\",\"current\":\"09:30\",\"range\":{}}", 9);
        h.idle(500);
        press(h, ShadowDialog.getLatestDialog(), R.id.tv_cancel);
        assertEquals("showDatePickerView:cancel", Harness.callback(page, 9).optString("errMsg"));

        // no range, or no mode (time wheels, as the answer is HH:mm)
        String[] args = {"{\"mode\":\"time\",\"current\":\"09:30\"}", "{\"mode\":\"date\",\"current\":\"2024-02-28\"}", "{}"};
        int[] shown = {2, 3, 2};
        for (int i = 0; i < args.length; i++) {
            h.invoke(page, "showDatePickerView", args[i], 11 + i);
            h.idle(500);
            assertEquals(args[i], shown[i], wheels(ShadowDialog.getLatestDialog()).size());
            press(h, ShadowDialog.getLatestDialog(), R.id.tv_cancel);
            assertEquals("showDatePickerView:cancel", Harness.callback(page, 11 + i).optString("errMsg"));
        }
    }

    @Test
    public void swipeFromTheLeftEdgePopsThePage() {
        // Pushes a detail page so that the stack holds two pages and a back swipe has something to
        // pop.
        Harness h = Harness.started();
        h.invoke(h.service(), "navigateTo", "{\"url\":\"pages/detail/detail.html\"}", 2);
        h.idle(1000);
        Page page = h.page();
        assertEquals(2, h.app().pageManager.childPages.size());
        int width = page.getWidth();
        assertTrue(width > 0);
        long t = SystemClock.uptimeMillis();
        // Starts at x=2, on the left edge, and moves 20 px every 16 ms until half the page width,
        // then lifts there. The 1000 ms idle lets the pop finish.
        touch(page, MotionEvent.ACTION_DOWN, 2, 300, t);
        for (int x = 20; x <= width / 2; x += 20) {
            touch(page, MotionEvent.ACTION_MOVE, x, 300, t += 16);
        }
        touch(page, MotionEvent.ACTION_UP, width / 2, 300, t + 16);
        h.idle(1000);
        assertEquals(1, h.app().pageManager.childPages.size());
        assertEquals("pages/index/index.html", h.page().getUrl());
        List<String> routes = Harness.events(h.service(), "onAppRoute");
        // The latest onAppRoute event must report the pop as navigateBack.
        assertTrue(routes.get(routes.size() - 1).contains("\"openType\":\"navigateBack\""));
    }
}
