/*
 * Returns the size and the last-modified time of a file resolved from "filePath", formatted as
 * year/month/day hour:minute.
 */
package com.privavel.traffic.api.file;

import android.text.TextUtils;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.api.JSApi;
import com.privavel.traffic.common.DateUtil;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JSApiGetSavedFileInfo extends JSApi {
	
	public final static String NAME = "getSavedFileInfo";

	@Override
	public void handle(ServiceJSDispatcher dispatcher, JSONObject data, JSCallback callback) {
		String filePath = data.optString("filePath");
		
		if (TextUtils.isEmpty(filePath)) {
			callback.fail("filePath is required");
			return;
		}
		
		// Both a URL outside the app's directories and a nonexistent file produce "file not
		// exists".
		String url = FileManager.getInstance(dispatcher.context).localPathForUrl(filePath, dispatcher.service.resource.appId);
		
		if (TextUtils.isEmpty(url)) {
			callback.fail("file not exists");
			return;
		}
		
		File file = new File(url);
		if (!file.exists()) {
			callback.fail("file not exists");
			return;
		}
		
		long size = file.length();
		long modifiedTime = file.lastModified();
		
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("size", size);
		// createTime is taken from the last-modified time, since only that time is read.
		resultMap.put("createTime", DateUtil.dateToStr(new Date(modifiedTime), "yyyy/MM/dd HH:mm"));
		callback.success(resultMap);
	}
}
