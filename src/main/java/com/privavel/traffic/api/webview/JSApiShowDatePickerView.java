/*
 * Handles the "showDatePickerView" call from page script by building a wheel picker on the UI
 * thread and showing it, either in date mode (year, month and day wheels) or in time mode (hour
 * and minute wheels). The request's "mode", "current" and optional "range" set which wheels
 * appear, which value is preselected and, for dates, the selectable bounds. A pick is formatted as
 * yyyy-MM-dd or HH:mm and sent through callback.success, while the cancel button and dismissal
 * report "cancel" through callback.complete. The built picker is kept in a field so the custom
 * layout's buttons and the dismiss listener can reach it after build.
 */
package com.privavel.traffic.api.webview;

import android.view.View;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnDismissListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.privavel.traffic.JSCallback;
import com.privavel.traffic.R;
import com.privavel.traffic.Util;
import com.privavel.traffic.api.JSApi;
import com.privavel.traffic.common.DateUtil;
import com.privavel.traffic.page.PageJSDispatcher;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JSApiShowDatePickerView extends JSApi {
    public static String NAME = "showDatePickerView";
    /**
     * Assigned after build() and set to null on dismiss; the finish and cancel click handlers read
     * it. A later handle call on the same instance overwrites it.
     */
    private TimePickerView pvTime;

    @Override
    public void handle(final PageJSDispatcher dispatcher, final JSONObject data, final JSCallback callback) {
        // Views must be built and shown on Android's main thread, so all picker work runs inside
        // this runnable.
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String mode = data.optString("mode");

                TimePickerBuilder builder = new TimePickerBuilder(dispatcher.context, new OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date, View v) {
                        Map<String, Object> res = new HashMap<>();
                        // Any mode other than "date" (case-insensitive), including an empty or
                        // missing mode, is formatted as hour and minute.
                        if ("date".equalsIgnoreCase(mode)) {
                            res.put("value", DateUtil.dateToStr(date, "yyyy-MM-dd"));
                        } else {
                            res.put("value", DateUtil.dateToStr(date, "HH:mm"));
                        }
                        callback.success(res);
                    }
                });
                // The custom layout supplies its own finish and cancel buttons. Their clicks can
                // only happen after show(), and by then pvTime has been assigned.
                builder.setLayoutRes(R.layout.pickerview_custom_time, new CustomListener() {

                    @Override
                    public void customLayout(View v) {
                        TextView tvFinish = (TextView) v.findViewById(R.id.tv_finish);
                        TextView tvCancel = (TextView) v.findViewById(R.id.tv_cancel);
                        tvFinish.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // returnData passes the wheel values to the OnTimeSelectListener
                                // above, so the result is sent before the picker closes.
                                pvTime.returnData();
                                pvTime.dismiss();
                            }
                        });
                        tvCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                callback.complete("cancel", null);
                                pvTime.dismiss();
                            }
                        });
                    }
                });

                // A missing "range" becomes an empty object, so start and end read as empty
                // strings and no bounds are set.
                JSONObject dateRange = data.optJSONObject("range");
                if (dateRange == null) {
                    dateRange = new JSONObject();
                }
                String start = dateRange.optString("start");
                String end = dateRange.optString("end");

                // Defaults to the current moment and is replaced below only in date or time mode.
                Calendar selectedDate = Calendar.getInstance();
                String current = data.optString("current");

                Calendar startDate = Calendar.getInstance();
                Calendar endDate = Calendar.getInstance();

                // Without a date or time mode the time wheels are shown, as the result is HH:mm.
                boolean[] type = new boolean[]{false, false, false, true, true, false};

                if ("date".equalsIgnoreCase(mode)) {
                    type = new boolean[]{true, true, true, false, false, false};
                    // "current" must be three numeric parts joined by "-"; an empty or malformed
                    // value throws here. Calendar months are zero-based, so a month part of 3 is
                    // set as 2.
                    String[] dateArray = current.split("-");
                    selectedDate.set(Integer.parseInt(dateArray[0]), Integer.parseInt(dateArray[1]) - 1, Integer.parseInt(dateArray[2]));
                    // The selectable range is applied only in date mode, and only when given.
                    if (!start.isEmpty() && !end.isEmpty()) {
                        dateArray = start.split("-");
                        startDate.set(Integer.parseInt(dateArray[0]), Integer.parseInt(dateArray[1]) - 1, Integer.parseInt(dateArray[2]));
                        dateArray = end.split("-");
                        endDate.set(Integer.parseInt(dateArray[0]), Integer.parseInt(dateArray[1]) - 1, Integer.parseInt(dateArray[2]));
                        builder.setRangDate(startDate, endDate);
                    }
                } else if ("time".equalsIgnoreCase(mode)) {
                    type = new boolean[]{false, false, false, true, true, false};
                    String[] timeArray = current.split(":");
                    // Year, month and day are set to 0 because only the hour and minute wheels are
                    // shown. For example, "9:30" gives hour 9 and minute 30.
                    selectedDate.set(0, 0, 0, Integer.parseInt(timeArray[0]), Integer.parseInt(timeArray[1]));
                }
                builder.setType(type);
                pvTime = builder.build();
                // Runs on every dismissal, including the one after the finish button. In that case
                // complete("cancel") follows success, and clearing pvTime drops this picker.
                pvTime.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(Object o) {
                        pvTime = null;
                        callback.complete("cancel", null);
                    }
                });
                // Preselects the parsed value on the wheels before the picker appears.
                pvTime.setDate(selectedDate);
                pvTime.show();
            }
        });
    }

}
