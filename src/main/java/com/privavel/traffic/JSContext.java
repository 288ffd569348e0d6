/*
 * Anything that can evaluate a script and hand its result to an optional callback.
 */
package com.privavel.traffic;

import com.tencent.smtt.sdk.ValueCallback;

public interface JSContext {

    void evaluateJavascript(String script, ValueCallback<String> callback);
}
