package com.privavel.traffic.api.file;

import android.text.TextUtils;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.api.JSApi;

import java.io.File;

import org.json.JSONObject;

public class JSApiRemoveSavedFile extends JSApi {
	
	public final static String NAME = "removeSavedFile";

	@Override
	public void handle(ServiceJSDispatcher dispatcher, JSONObject data, JSCallback callback) {
		Object arg = data.opt("filePath");
		// opt returns the raw value, so numbers, objects and a missing key are all rejected.
		if (!(arg instanceof String)) {
			callback.fail("filePath is required");
			return;
		}
		
		String filePath = (String) arg;
		
		if (!filePath.startsWith("wxfile://")) {
			callback.fail("filePath is required");
			return;
		}
		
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
		
		// delete returns false for a non-empty directory as well as for other failures.
		if (file.delete()) {
			callback.success();
		} else {
			callback.fail("removed fail");
		}
	}
}
