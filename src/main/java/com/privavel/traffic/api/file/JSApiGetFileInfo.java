/*
 * Resolves "filePath" within the app's directories and returns the file's size plus a hex digest,
 * failing when the path is missing, unresolvable or yields no digest.
 */
package com.privavel.traffic.api.file;

import android.text.TextUtils;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.api.JSApi;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JSApiGetFileInfo extends JSApi {
	
	public final static String NAME = "getFileInfo";

	@Override
	public void handle(ServiceJSDispatcher dispatcher, JSONObject data, JSCallback callback) {
		String filePath = data.optString("filePath");
		if (TextUtils.isEmpty(filePath)) {
			callback.fail("filePath is required");
			return;
		}
		
		String digestAlgorithm = data.optString("digestAlgorithm");
		// Any value other than exactly "sha1", including an absent one, selects MD5.
		boolean isMD5 = !"sha1".equals(digestAlgorithm);
		
		String url = FileManager.getInstance(dispatcher.context).localPathForUrl(filePath, dispatcher.service.resource.appId);
		if (TextUtils.isEmpty(url)) {
			callback.fail("file not found");
			return;
		}
		File file = new File(url);
		String digest = isMD5? FileUtils.getFileMD5(file) : FileUtils.getFileSha1(file);
				
		// getFileMD5 signals failure with null and getFileSha1 with "", so the isEmpty check
		// covers both.
		if (file.exists() && !TextUtils.isEmpty(digest)) {
			Map<String, Object> resultMap = new HashMap<String, Object>();
			resultMap.put("digest", digest);
			resultMap.put("size", file.length());
			callback.success(resultMap);
		} else {
			callback.fail("file not found");
		}
	}
}
