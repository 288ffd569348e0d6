/*
 * Wraps an options picker from the pickerview library to show either one column or three columns
 * built from JSON, and reports the user's choices through OnPickerViewListener. config has to run
 * first: on the UI thread it builds the picker with custom finish and cancel buttons, fills
 * pickerList1 to pickerList3 and the atomicCur positions from the data, and wires the select,
 * change and dismiss callbacks. show then displays it. In multi mode, scrolling a column is
 * reported through onOptionChange as a column index and new position, and the caller can answer
 * with update to replace the lists of column 1 or 2. The atomicCur fields hold each column's last
 * known position and are shared by config, the change listener and update.
 */
package com.privavel.traffic.api.webview.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnDismissListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.privavel.traffic.R;
import com.privavel.traffic.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickerView<T> {
    /**
     * Stays null until config's UI-thread runnable builds it; show does nothing while it is null.
     */
    private OptionsPickerView pickerView = null;
    /**
     * Read by config when it fills the lists and by the select callback when the user submits, so
     * it needs to be set before config.
     */
    private boolean isMulti = false;


    public void setMulti(boolean isMulti) {
        this.isMulti = isMulti;
    }

    public boolean isMulti() {
        return isMulti;
    }

    /**
     * Reads "array" (a flat string array, or in multi mode an array of up to three arrays) and
     * "current" (a number, or in multi mode an array of positions). Entries are appended to the
     * existing lists, so calling config twice on one instance adds to what is already there.
     */
    public void config(final JSONObject data, final Context context, final OnPickerViewListener listener) {
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // 初始化
                OptionsPickerBuilder optionsPickerBuilder = new OptionsPickerBuilder(context, new OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int options1, int option2, int options3, View v) {
                        if(listener != null) {
                            if(!isMulti){
                                // Single mode passes the chosen row index together with its text
                                // from pickerList1.
                                listener.onSelItem(options1, pickerList1.get(options1));
                            } else {
                                // Multi mode sends the three column positions as one JSON array,
                                // for example [2,0,1].
                                JSONArray jsonArray = new JSONArray();
                                jsonArray.put(options1);
                                jsonArray.put(option2);
                                jsonArray.put(options3);
                                listener.onMultiSelItem(jsonArray);
                            }
                        }
                    }
                });
                optionsPickerBuilder.setLayoutRes(R.layout.pickerview_custom_options, new CustomListener() {
                    @Override
                    public void customLayout(View v) {
                        final TextView tvSubmit = (TextView) v.findViewById(R.id.tv_finish);
                        final TextView tvCancel = (TextView) v.findViewById(R.id.tv_cancel);
                        tvSubmit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Submit goes through returnData before dismissing, while cancel
                                // only reports onCancel, so the select callback above is reached
                                // from submit.
                                pickerView.returnData();
                                pickerView.dismiss();
                            }
                        });

                        tvCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(listener != null){
                                    listener.onCancel();
                                }
                                pickerView.dismiss();
                            }
                        });
                    }
                });

                JSONArray array = data.optJSONArray("array");
                if(isMulti) {
                    // The outer index picks the column, and sub-arrays after the third are
                    // ignored. For example, [["a","b"],["x"],[]] gives column lists of sizes 2, 1
                    // and 0.
                    for (int i = 0; i < array.length(); i++) {
                        JSONArray subArray = array.optJSONArray(i);
                        for (int j = 0; j < subArray.length(); j++) {
                            if (i == 0) {
                                pickerList1.add(subArray.optString(j));
                            } else if (i == 1) {
                                pickerList2.add(subArray.optString(j));
                            } else if (i == 2) {
                                pickerList3.add(subArray.optString(j));
                            }
                        }
                    }
                    JSONArray currentArray = data.optJSONArray("current");
                    // When "current" is missing, every position keeps its initial -1; entries
                    // after the third are ignored.
                    for (int i = 0; currentArray != null && i < currentArray.length(); i++) {
                        if (i == 0) {
                            atomicCur1.set(currentArray.optInt(i));
                        } else if (i == 1) {
                            atomicCur2.set(currentArray.optInt(i));
                        } else if (i == 2) {
                            atomicCur3.set(currentArray.optInt(i));
                        }
                    }
                } else {
                    // In single mode "current" is a plain number, and optInt yields 0 when it is
                    // absent.
                    atomicCur1.set(data.optInt("current"));
                    for (int i = 0; i < array.length(); i++) {
                        pickerList1.add(array.optString(i));
                    }
                }

                optionsPickerBuilder.setOptionsSelectChangeListener(new OnOptionsSelectChangeListener() {
                    @Override
                    public void onOptionsSelectChanged(int options1, int options2, int options3) {
                        if(listener != null){
                            JSONObject jsonObject = new JSONObject();
                            try {
                                // Finds the moved column by comparing each new position with the
                                // stored one, checking column 0 first. Only the first column that
                                // differs is reported and stored: stored (1,2,0) and new (1,3,0)
                                // give column 1, current 3. If no column differs, the object
                                // carries only errorMsg and state.
                                if (atomicCur1.get() != options1) {
                                    jsonObject.put("column", 0);
                                    jsonObject.put("current", options1);
                                    atomicCur1.set(options1);
                                } else if (atomicCur2.get() != options2) {
                                    jsonObject.put("column", 1);
                                    jsonObject.put("current", options2);
                                    atomicCur2.set(options2);
                                } else if (atomicCur3.get() != options3) {
                                    jsonObject.put("column", 2);
                                    jsonObject.put("current", options3);
                                    atomicCur3.set(options3);
                                }
                                jsonObject.put("errorMsg", "ok");
                                jsonObject.put("state", "success");
                            } catch (JSONException e) {

                            }
                            // The object is delivered even if a put failed, so it may lack some
                            // keys.
                            listener.onOptionChange(jsonObject);
                        }
                    }
                });

                pickerView = optionsPickerBuilder.build();
                if(isMulti) {
                    pickerView.setNPicker(pickerList1, pickerList2, pickerList3);
                    pickerView.setSelectOptions(atomicCur1.get(), atomicCur2.get(), atomicCur3.get());
                } else {
                    pickerView.setPicker(pickerList1);
                    pickerView.setSelectOptions(atomicCur1.get());
                }

                pickerView.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(Object o) {
                        if(listener != null){
                            listener.onDismiss();
                        }
                    }
                });
            }
        });
    }

    public void show() {
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The isShowing check keeps repeated show calls from opening the picker twice.
                if(pickerView != null && !pickerView.isShowing()) {
                    pickerView.show();
                }
            }
        });
    }


    /**
     * Package-visible lists; update replaces pickerList2 and pickerList3 with new instances, while
     * pickerList1 is only ever filled by config.
     */
    List<String> pickerList1 = new ArrayList<>();
    List<String> pickerList2 = new ArrayList<>();
    List<String> pickerList3 = new ArrayList<>();
    /**
     * -1 means no position is known yet for that column.
     */
    private AtomicInteger atomicCur1 = new AtomicInteger(-1);
    private AtomicInteger atomicCur2 = new AtomicInteger(-1);
    private AtomicInteger atomicCur3 = new AtomicInteger(-1);

    /**
     * Works on the picker built by config. Column 1 replaces the second column's list and resets
     * the third to a single fixed entry; column 2 replaces only the third list. Any other column
     * value, including the 0 that optInt gives when the key is missing, changes nothing.
     */
    public void update(JSONObject data){
        int current = data.optInt("current");
        int column = data.optInt("column");
        JSONArray array = data.optJSONArray("array");
        if(column == 1){
            pickerList2 = new ArrayList<>();
            pickerList3 = new ArrayList<>();
            // Keeps the third column from being empty until a column 2 update supplies its real
            // entries.
            pickerList3.add("全部");
            for(int i = 0; i< array.length(); i++){
                pickerList2.add(array.optString(i));
            }
            // Stores the new position so the next change event compares against it and does not
            // report column 1 again.
            atomicCur2.set(current);
            pickerView.setSelectOptions(atomicCur1.get(), current, atomicCur3.get());
            pickerView.setNPicker(pickerList1, pickerList2, pickerList3);

        } else if (column== 2) {
            pickerList3 = new ArrayList<>();
            for(int i = 0; i< array.length(); i++){
                pickerList3.add(array.optString(i));
            }
            atomicCur3.set(current);
            pickerView.setSelectOptions(atomicCur1.get(), atomicCur2.get(), current);
            pickerView.setNPicker(pickerList1, pickerList2, pickerList3);
        }
    }

    public interface OnPickerViewListener {
        // for one col
        void onSelItem(int index, String item);

        // for multi col
        void onMultiSelItem(JSONArray array);

        // for multi col
        void onOptionChange(JSONObject data);

        /**
         * Fires only from the cancel button, before dismiss is called.
         */
        void onCancel();

        // dismiss event
        void onDismiss();

    }
}
