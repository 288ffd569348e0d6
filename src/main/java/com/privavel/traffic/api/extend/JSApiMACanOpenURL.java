/*
 * Answers whether any installed activity can handle a VIEW intent for the "url" field, and reports
 * the result as a boolean "canOpen" through the callback.
 */
package com.privavel.traffic.api.extend;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.api.JSApi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class JSApiMACanOpenURL extends JSApi {

	public final static String NAME = "ma_canOpenURL";

	@Override
	public void handle(ServiceJSDispatcher dispatcher, JSONObject data, JSCallback callback) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.optString("url")));
		// MATCH_ALL widens the query beyond the default-category matches, so an empty list means
		// nothing on the device can view this URL.
		List<ResolveInfo> infos = dispatcher.context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("canOpen", !infos.isEmpty());
		callback.success(resultMap);
	}
}
