/*
 * An EditText that mirrors an input described by a JSON object. config applies text, input type,
 * IME action, length limit, hint and style. It only stores fixed, confirmHold, marginBottom,
 * adjustPosition and the geometry fields left, top, width and height, without acting on them in
 * this class. Each instance takes an inputId from a static counter. Focus changes show or hide the
 * soft keyboard and report onFocus or onBlur. The text watcher reports onValueChanged only when
 * the text really differs, and setTextWithoutWatch lets the code set text without reporting it.
 */
package com.privavel.traffic.api.webview.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.privavel.traffic.Util;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class TextField extends AppCompatEditText {

    public boolean confirmHold;

    /**
     * Opaque string copied from the "data" key by config; nothing in this class interprets it.
     */
    public String data = "";

    public double marginBottom = 0;

    public Boolean adjustPosition = true;

    /**
     * Taken from the shared counter at construction; updateInputId can overwrite it with any
     * value.
     */
    public int inputId;

    /**
     * Static, so all instances share it. It starts at 1, and getAndIncrement hands out distinct
     * ids even if fields are created on different threads.
     */
    static AtomicInteger nextInputId = new AtomicInteger(1);

    public boolean fixed;

    public int left;

    public int top;

    public int width;

    public int height;

    public int maxLength;

    /**
     * Starts at 0; a negative value turns off cursor placement when focus is gained.
     */
    public int cursor;

    /**
     * Snapshot of the text taken before each edit, so afterTextChanged can tell whether anything
     * really changed.
     */
    private String mBeforeChangeText;

    public interface EventListener {
        void onFocus(TextField textField);

        void onBlur(TextField textField);

        void onValueChanged(TextField textField, String value);
    }

    private EventListener eventListener;

    public TextField(Context context) {
        super(context, null);

        inputId = nextInputId.getAndIncrement();

        setFocusable(true);
        setFocusableInTouchMode(true);

        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Util.logD("TextField", "focus change %b, %s", hasFocus, view);
                // On losing focus, hides the keyboard through this view's window token before
                // reporting the blur.
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindowToken(), 0);
                    if (eventListener != null) {
                        eventListener.onBlur(TextField.this);
                    }
                } else {
                    // the text may have become shorter than the cursor since it was set
                    if (cursor >= 0) {
                        setSelection(Math.min(cursor, length()));
                    }
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(TextField.this, 0);
                    if (eventListener != null) {
                        eventListener.onFocus(TextField.this);
                    }
                }
            }
        });

        addTextChangedListener(mTextWatcher);
    }

    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            mBeforeChangeText = charSequence.toString();
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            Util.logD("TextField", "afterTextChanged %s", editable);
            // An edit that leaves the text equal, such as replacing "a" with "a", produces no
            // event.
            if (!mBeforeChangeText.equals(editable.toString())) {
                if (eventListener != null) {
                    eventListener.onValueChanged(TextField.this, editable.toString());
                }
            }
        }
    };

    /**
     * Removing the watcher around setText keeps text set by code from being reported as user input
     * through onValueChanged.
     */
    public void setTextWithoutWatch(CharSequence text) {
        this.removeTextChangedListener(mTextWatcher);
        this.setText(text);
        this.addTextChangedListener(mTextWatcher);
    }

    /**
     * Keys that are absent leave the current state alone. Because "value" is applied after
     * "defaultValue", it wins when both are present.
     */
    public void config(final JSONObject object) {
        if (object == null) {
            return;
        }
        if (object.has("data")) {
            data = object.optString("data");
        }
        if (object.has("defaultValue")) {
            setTextWithoutWatch(object.optString("defaultValue"));
        }
        if (object.has("value")) {
            setTextWithoutWatch(object.optString("value"));
        }
        if (object.has("cursor")) {
            cursor = object.optInt("cursor");
        }
        if (object.has("marginBottom")) {
            marginBottom = object.optDouble("marginBottom");
        }
        if (object.has("adjustPosition")) {
            adjustPosition = object.optBoolean("adjustPosition");
        }
        // "password" takes precedence over "type". The value "idcard" and any unknown type leave
        // the input type unchanged.
        if(object.optBoolean("password")){
            setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        } else if(object.has("type")) {
            String type = object.optString("type");
            if(type.equals("number")){
                setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if(type.equals("idcard")){

            } else if(type.equals("digit")){
                setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
        }
        if(object.has("confirmHold")) {
            confirmHold = object.optBoolean("confirmHold");
        }
        if(object.has("fixed")) {
            fixed = object.optBoolean("fixed");
        }
        if(object.has("confirmType")) {
            // Any value other than send, search, next or go falls through to the DONE action.
            String confirmType = object.optString("confirmType", "done");
            if(confirmType.equals("send")){
                setImeOptions(EditorInfo.IME_ACTION_SEND);
            } else if(confirmType.equals("search")){
                setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            } else if(confirmType.equals("next")){
                setImeOptions(EditorInfo.IME_ACTION_NEXT);
            } else if(confirmType.equals("go")){
                setImeOptions(EditorInfo.IME_ACTION_GO);
            } else  {
                setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        }
        if(object.has("maxLength")) {
            maxLength = object.optInt("maxLength");
            // setFilters replaces every existing filter. A maxLength of 0 or less is stored, but
            // the current filters are left in place.
            if(maxLength > 0) {
                setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            }
        }
        if(object.has("placeholder")) {
            setHint(object.optString("placeholder"));
        }
        if(object.has("style")) {
            updateStyle(object.optJSONObject("style"));
        }

        JSONObject placeholderStyle = object.optJSONObject("placeholderStyle");
        // The hint color changes only when placeholderStyle gives a non-empty color.
        if(placeholderStyle != null && !Util.isEmpty(placeholderStyle.optString("color"))) {
            setHintTextColor(Util.parseColor(placeholderStyle.optString("color")));
        }
    }

    /**
     * Each call with a non-null style resets the background to transparent unless backgroundColor
     * is given, and always overwrites the geometry fields. fontSize goes through setTextSize,
     * which treats it as scaled pixels, and 0 or a missing key leaves the size unchanged.
     */
    public void updateStyle(JSONObject style){

        if (style != null && !"".equalsIgnoreCase(style.toString())) {
            if(!Util.isEmpty(style.optString("color"))) {
                setTextColor(Util.parseColor(style.optString("color")));
            }
            if(!Util.isEmpty(style.optString("fontWeight"))) {
                setTypeface(typefaceFromString(style.optString("fontWeight", "normal")));
            }
            if(style.optInt("fontSize") != 0) {
                setTextSize(style.optInt("fontSize"));
            }
            if(!Util.isEmpty(style.optString("backgroundColor"))) {
                setBackgroundColor(Util.parseColor(style.optString("backgroundColor")));
            } else {
                setBackgroundColor(Color.TRANSPARENT);
            }
            if(!Util.isEmpty(style.optString("textAlign"))) {
                String textAlign = style.optString("textAlign", "left");
                if(textAlign.equals("right")){
                    // "right" maps to VIEW_END, so the text sits at the layout end and follows
                    // right-to-left layouts; any value other than right or center aligns to the
                    // start.
                    setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                }else if(textAlign.equals("center")){
                    setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                } else {
                    setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                }
            }

            {
                // Missing keys become 0, and a height of 0 or less becomes 56, so {"height":0} or
                // no height at all gives 56.
                left = style.optInt("left");
                top = style.optInt("top");
                width = style.optInt("width");
                height = style.optInt("height");

                if(height <= 0) {
                    height = 56;
                }
            }

        }
    }

    /**
     * Maps "bold" and "italic" to the matching sans-serif style; any other string, such as
     * "normal" or "600", gives the plain style.
     */
    private Typeface typefaceFromString(String fontWeight){
        if(fontWeight.equals("bold")){
            return Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        } else if(fontWeight.equals("italic")){
            return Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC);
        } else {
            return Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        }
    }


    /**
     * When the field is not focused, the value is only stored and takes effect on the next focus
     * gain, where it is clamped to the text length.
     */
    public void setCursor(int cursor) {
        this.cursor = cursor;
        if (isFocused() && cursor >= 0) {
            setSelection(cursor);
        }
    }

    public void updateInputId(int inputId) {
        this.inputId = inputId;
    }

    public void setEventListener(EventListener listener) {
        this.eventListener = listener;
    }

}
