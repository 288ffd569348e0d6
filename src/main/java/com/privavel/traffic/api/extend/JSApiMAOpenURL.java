/*
 * Opens the "url" field with a VIEW intent on the UI thread, then reports success, or fails with
 * "start failed" when the start throws.
 */
package com.privavel.traffic.api.extend;

import android.content.Intent;
import android.net.Uri;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.Util;
import com.privavel.traffic.api.JSApi;

import org.json.JSONObject;

public class JSApiMAOpenURL extends JSApi {
	
	public final static String NAME = "ma_openURL";

	@Override
	public void handle(final ServiceJSDispatcher dispatcher, final JSONObject data, final JSCallback callback) {
		Util.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.optString("url")));
				// NEW_TASK lets the activity start from a context that is not an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					dispatcher.context.startActivity(intent);
					callback.success();
				} catch(Exception e) {
					// Any exception, such as no activity matching the URL, is reported as one
					// generic failure.
					callback.fail("start failed");
				}
			}
		});
	}
}
