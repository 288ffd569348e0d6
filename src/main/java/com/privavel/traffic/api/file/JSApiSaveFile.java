package com.privavel.traffic.api.file;

import android.text.TextUtils;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.api.JSApi;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JSApiSaveFile extends JSApi {
	
	public final static String NAME = "saveFile";

	@Override
	public void handle(ServiceJSDispatcher dispatcher, JSONObject data, JSCallback callback) {
		String tempFilePath = data.optString("tempFilePath");
		if (TextUtils.isEmpty(tempFilePath)) {
			callback.fail("tempFilePath is required");
			return;
		}
		
		// An empty format makes the extension come from the source path. A null result covers
		// unresolvable, missing or unmovable files.
		String savedFilePath = FileManager.getInstance(dispatcher.context).moveFileToDocumentDirectory(tempFilePath, dispatcher.service.resource.appId , "");
		if (TextUtils.isEmpty(savedFilePath)) {
			callback.fail("save file error");
		} else {
			Map<String, Object> resultMap = new HashMap<String, Object>();
			resultMap.put("savedFilePath", savedFilePath);
			callback.success(resultMap);
		}
	}
}
