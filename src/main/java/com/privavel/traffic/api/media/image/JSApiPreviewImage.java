/*
 * Implements the previewImage call. It checks that no preview is open and that urls is a non-empty
 * array, then marks a preview as open. It resolves every url to something the viewer can load and
 * opens PreviewImageActivity at the current image.
 */
package com.privavel.traffic.api.media.image;

import android.content.Intent;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.activity.ActivityManager;
import com.privavel.traffic.activity.PreviewImageActivity;
import com.privavel.traffic.api.JSApi;
import com.privavel.traffic.api.file.FileManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSApiPreviewImage extends JSApi {
    public static final String NAME = "previewImage";
    @Override
    public void handle(ServiceJSDispatcher dispatcher, JSONObject jsonObject, final JSCallback callback) {

        ActivityManager activityManager = ActivityManager.getInstance();
        // While the key is held, a second call fails with "showed"; the key is set only after the
        // urls check passes.
        if (activityManager.get("previewImageActivityKey") != null) {
            callback.fail("showed");
            return;
        }

        final Object current = jsonObject.opt("current");
        Object urlsArg = jsonObject.opt("urls");
        if (urlsArg == null || !(urlsArg instanceof JSONArray) || (((JSONArray) urlsArg).length() <= 0)) {
            callback.fail("empty urls");
            return;
        }

        activityManager.put("previewImageActivityKey", "PreviewImageActivity");

        JSONArray urls = (JSONArray) urlsArg;
        // Stays 0 when current is missing, is not a String, or matches no url.
        int curItem = 0;
        ArrayList<String> photos = new ArrayList<>();

        FileManager fileManager = FileManager.getInstance(dispatcher.context);

        for (int i = 0; i < urls.length(); i++) {
            String url = urls.optString(i);
            // The comparison ignores case, and later matches overwrite earlier ones, so with
            // duplicate urls the last one wins.
            if (current != null && (current instanceof String) && url.equalsIgnoreCase(current.toString())) {
                curItem = i;
            }
            // Anything starting with "http" is passed through, which covers https as well. Other
            // values are mapped by FileManager.localPathForUrl under the app's id, so photos keeps
            // the same order and length as urls.
            if (url.startsWith("http") || url.startsWith("https")) {
                photos.add(url);
            } else {
                String photo = fileManager.localPathForUrl(url, dispatcher.service.resource.appId);
                photos.add(photo);
            }
        }

        Intent intent = new Intent(dispatcher.context, PreviewImageActivity.class);

        intent.putStringArrayListExtra("photos", photos);
        intent.putExtra("curItem", curItem);

        // The viewer reports here when it closes, which answers the call with success.
        PreviewImageActivity.launchIntent(dispatcher.context, intent, new PreviewImageActivity.OnPreviewImageCallback() {
            @Override
            public void onPreviewImage(String taskId, int resultCode, Intent intent) {
                callback.success();
            }
        });
    }
}
