/*
 * Runs a script in a JSContext and tells the optional Callback whether it ran through. A script
 * that Util.isEmpty rejects fails at once with an empty message.
 */
package com.privavel.traffic;

import com.tencent.smtt.sdk.ValueCallback;

public class JSExecutor {
    public static void evaluateJavascript(
            JSContext context,
            String script,
            Callback complete
    ) {
        if (Util.isEmpty(script)) {
            if (complete != null) {
                complete.fail("");
            }
            return;
        }
        // The appended marker becomes the evaluation result only if the script before it did not
        // throw. A result containing the marker means success; anything else is passed to fail.
        context.evaluateJavascript(script + ";11111;", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (value != null && value.contains("11111")) {
                    if (complete != null) {
                        complete.success();
                    }
                } else {
                    if (complete != null) {
                        complete.fail(value);
                    }
                }
            }
        });
    }

    public static interface Callback  {
        void fail(String msg);

        void success();
    }
}
