package com.privavel.traffic.api.file;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.api.JSApi;
import com.privavel.traffic.common.DateUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class JSApiGetSavedFileList extends JSApi {
	
	public final static String NAME = "getSavedFileList";

	@Override
	public void handle(ServiceJSDispatcher dispatcher, JSONObject data, JSCallback callback) {
		String path = FileManager.getInstance(dispatcher.context).getDocumentDirectoryForAppId(dispatcher.service.resource.appId);
		File dir = new File(path);
		// Creating the directory first lets a first-time caller get an empty list.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		File[] files = dir.listFiles();
		List<Map<String, Object>> fileList = new ArrayList<>();
		for(int i = 0; i < files.length; i++) {
			File file = files[i];
			long size = file.length();
			long modifiedTime = file.lastModified();
			String fileName = file.getName();
			
			Map<String, Object> info = new HashMap<>();
			info.put("size", size);
			// The URL uses the bare name, which localPathForUrl maps back to the document
			// directory unless the name starts with "temp_". Subdirectories are listed as entries
			// too.
			info.put("filePath", String.format("%s%s","wxfile://", fileName));
			info.put("createTime", DateUtil.dateToStr(new Date(modifiedTime), "yyyy/MM/dd HH:mm"));
			
			fileList.add(info);
		}
		
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("fileList", fileList);
		callback.success(resultMap);
	}
}
