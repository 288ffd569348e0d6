/*
 * Implements the chooseImage call. It validates the requested sources and lets the user pick
 * between album and camera, and between original and compressed quality, through bottom action
 * sheets. It then runs ChooseImageActivity and answers with temp file paths. Album picks go
 * through ImageChooseDealUtils for compression and ordering, while a camera shot is re-encoded
 * here as one JPEG. An ActivityManager key marks a call in progress; it is set after validation
 * and removed on the cancel and no-page paths of both sheets.
 */
package com.privavel.traffic.api.media.image;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;

import com.privavel.traffic.JSCallback;
import com.privavel.traffic.ServiceJSDispatcher;
import com.privavel.traffic.activity.ActivityManager;
import com.privavel.traffic.activity.ChooseImageActivity;
import com.privavel.traffic.api.JSApi;
import com.privavel.traffic.api.media.ImageChooseDealUtils;
import com.privavel.traffic.api.network.NetworkUtils;
import com.privavel.traffic.common.ActionSheetPopWin;
import com.privavel.traffic.page.Page;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSApiChooseImage extends JSApi {
    public static final String NAME = "chooseImage";
    /**
     * Key under which ActivityManager records an open chooser; while it is present, new calls fail
     * with "showed".
     */
    private static final String keyForChooseImage = "chooseImageActivityKey";

    @Override
    public void handle(final ServiceJSDispatcher dispatcher, JSONObject jsonObject, final JSCallback callback) {

        ActivityManager activityManager = ActivityManager.getInstance();

        // Checked before any validation, so a second call cannot start while the first is still in
        // progress.
        if (activityManager.get(keyForChooseImage) != null) {
            callback.fail("showed");
            return;
        }

        final JSONArray sourceType = jsonObject.optJSONArray("sourceType");
        final JSONArray sizeType = jsonObject.optJSONArray("sizeType");

        // A missing or empty sourceType fails without touching the key.
        if (sourceType == null || sourceType.length() <= 0) {
            callback.fail("need sourceType ");
            return;
        }

        // This task id is put into every ChooseImageActivity intent this call launches.
        final String taskId = NetworkUtils.getInstance().generateTaskId(NAME);

        boolean hasCamera = false;
        boolean hasAlbum = false;

        // Values are matched case-insensitively and unknown ones are ignored, so ["CAMERA",
        // "video"] counts as camera only.
        for (int i = 0; i < sourceType.length(); i++) {
            String type = sourceType.optString(i);
            if ("camera".equalsIgnoreCase(type)) {
                hasCamera = true;
            }
            if ("album".equalsIgnoreCase(type)) {
                hasAlbum = true;
            }
        }

        // For example, ["video"] passes the first check but ends here, still without setting the
        // key.
        if (!hasCamera && !hasAlbum) {
            callback.fail("need sourceType ");
            return;
        }

        // From here on the key blocks further calls; the cancel paths of the sheets below remove
        // it.
        activityManager.put(keyForChooseImage, "ChooseImageActivity");

        // optInt yields 0 when count is absent; the value is only forwarded to
        // ChooseImageActivity.
        final int count = jsonObject.optInt("count");

        // A single source skips the source sheet and goes straight to the size decision; both
        // sources show the combined sheet.
        if (!hasCamera) {
            dealSizeTypeFlow(dispatcher, callback, count, taskId, false, sizeType);
        } else if (!hasAlbum) {

            dealSizeTypeFlow(dispatcher, callback, count, taskId, true, sizeType);
        } else {

            showPopFromBottom(dispatcher, callback, count, taskId, sizeType);
        }
    }

    /**
     * Offers album at position 0 and camera at position 1 in one sheet. The quality comes from the
     * sheet's isSendOriginImg flag, which becomes a one-entry array, ["original"] or
     * ["compressed"].
     */
    public void showPopFromBottom(final ServiceJSDispatcher dispatcher, final JSCallback callback, final int count, final String taskId, final JSONArray sizeType) {
        ArrayList<String> menus = new ArrayList<>();
        menus.add("从相册选择");
        menus.add("拍照");

        ActionSheetPopWin actionSheetPopWin = new ActionSheetPopWin(menus, null, dispatcher.context, true, new ActionSheetPopWin.OnItemClickListener() {
            @Override
            public void onItemClick(int position, boolean isSendOriginImg) {

                final JSONArray newSizeType = new JSONArray();
                if (isSendOriginImg) {
                    newSizeType.put("original");
                } else {
                    newSizeType.put("compressed");
                }

                // Any position other than 0 is treated as camera.
                if (position == 0) {
                    pickerPhoto(dispatcher, callback, count, taskId, newSizeType);
                } else {
                    takePhoto(dispatcher, callback, count, taskId, newSizeType);
                }
            }

            @Override
            public void onCancelClick() {
                callback.complete("cancel", null);
                ActivityManager.getInstance().remove(keyForChooseImage);
            }
        });

        // Without a current page that has a content view there is nothing to anchor the sheet to,
        // so the call ends with "cancel" and releases the key.
        Page currentPage = dispatcher.service.pageManager.getCurrentPage();
        if (currentPage != null && currentPage.getPageJSDispatcher() != null && currentPage.getPageJSDispatcher().contentView != null) {
            actionSheetPopWin.showAtLocation(currentPage.getPageJSDispatcher().contentView, Gravity.CENTER, 0, 0);
        } else {
            callback.complete("cancel", null);
            ActivityManager.getInstance().remove(keyForChooseImage);
        }
    }

    /**
     * Turns the requested sizeType into a one-entry array and asks the user only when two entries
     * were given. For example, null becomes ["compressed"], ["original"] stays ["original"], and a
     * two-entry array shows the original/compressed sheet.
     */
    private void dealSizeTypeFlow(final ServiceJSDispatcher dispatcher, final JSCallback callback, final int count, final String taskId, final boolean byCamera, final JSONArray sizeType) {

        final JSONArray newSizeType = new JSONArray();
        boolean showDialog = false;

        if (sizeType == null) {
            showDialog = false;
            newSizeType.put("compressed");
        } else if (sizeType.length() == 2) {
            showDialog = true;
        } else {
            // Any length other than 2 keeps just the first entry, so a three-entry array is cut to
            // its first value.
            showDialog = false;
            newSizeType.put(sizeType.optString(0));
        }

        if (!showDialog) {

            if (byCamera) {
                takePhoto(dispatcher, callback, count, taskId, newSizeType);
            } else {
                pickerPhoto(dispatcher, callback, count, taskId, newSizeType);
            }

        } else {

            ArrayList<String> menus = new ArrayList<>();
            menus.add("原图");
            menus.add("压缩");

            // newSizeType starts empty here and receives one entry per click before it is passed
            // on.
            ActionSheetPopWin actionSheetPopWin = new ActionSheetPopWin(menus, null, dispatcher.context, new ActionSheetPopWin.OnItemClickListener() {
                @Override
                public void onItemClick(int position, boolean isSendOriginImg) {

                    // Position 0 is the "原图" (original) entry; any other position means
                    // compressed.
                    if (position == 0) {
                        newSizeType.put("original");
                    } else {
                        newSizeType.put("compressed");
                    }

                    if (byCamera) {
                        takePhoto(dispatcher, callback, count, taskId, newSizeType);
                    } else {
                        pickerPhoto(dispatcher, callback, count, taskId, newSizeType);
                    }
                }

                @Override
                public void onCancelClick() {
                    callback.complete("cancel", null);
                    ActivityManager.getInstance().remove(keyForChooseImage);
                }
            });

            Page currentPage = dispatcher.service.pageManager.getCurrentPage();
            if (currentPage != null && currentPage.getPageJSDispatcher() != null && currentPage.getPageJSDispatcher().contentView != null) {
                actionSheetPopWin.showAtLocation(currentPage.getPageJSDispatcher().contentView, Gravity.CENTER, 0, 0);
            } else {
                callback.complete("cancel", null);
                ActivityManager.getInstance().remove(keyForChooseImage);
            }
        }
    }


    /**
     * Opens ChooseImageActivity in album mode. Only CODE_CHOOSE_IMAGE_SUCCESS with a non-empty
     * SELECTED_PHOTOS list goes on to compression; anything else completes with "cancel".
     */
    private void pickerPhoto(final ServiceJSDispatcher dispatcher, final JSCallback callback, final int count, final String taskId, final JSONArray sizeType) {
        // This intent carries "album"; takePhoto sends "camera" with the same count and taskId.
        Intent intent = new Intent(dispatcher.context, ChooseImageActivity.class);
        intent.putExtra("type", "album");
        intent.putExtra("count", count);
        intent.putExtra("taskId", taskId);
        ChooseImageActivity.launchIntent(dispatcher.context, intent, new ChooseImageActivity.OnChooseImageCallback() {
            @Override
            public void onChooseImage(String taskId, int resultCode, Intent data) {
                if (resultCode == ChooseImageActivity.CODE_CHOOSE_IMAGE_SUCCESS) {
                    // Each selected path goes through ImageChooseDealUtils, which compresses it to
                    // a new temp file.
                    ArrayList<String> photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
                    if (photos != null && photos.size() > 0) {


                        // A new instance is needed for each selection, because its finish counter
                        // works for one batch only.
                        new ImageChooseDealUtils(dispatcher, callback).startDealPhotos(photos, sizeType, new ImageChooseDealUtils.OnImageDealFinishListener() {
                            @Override
                            public void onSuccess(ArrayList<ImageChooseDealUtils.FileItem> fileItems) {

                                // Both arrays are filled in the same loop over the tag-sorted
                                // items, so entry i of each describes the same file, in
                                // SELECTED_PHOTOS order.
                                JSONArray jsonArray = new JSONArray();
                                String[] tmpFiles = new String[fileItems.size()];

                                for (int i = 0; i < fileItems.size(); i++) {
                                    ImageChooseDealUtils.FileItem fileItem = fileItems.get(i);

                                    tmpFiles[i] = fileItem.path;

                                    JSONObject itemObject = new JSONObject();
                                    try {
                                        itemObject.put("path", fileItem.path);
                                        itemObject.put("size", fileItem.size);
                                        jsonArray.put(itemObject);
                                    } catch (JSONException e) {
                                    }
                                }

                                // Result shape: tempFilePaths is a String array of virtual names,
                                // and tempFiles is a JSONArray of path and size objects.
                                Map<String, Object> resultMap = new HashMap<String, Object>();
                                resultMap.put("tempFilePaths", tmpFiles);
                                resultMap.put("tempFiles", jsonArray);

                                callback.success(resultMap);
                            }

                            @Override
                            public void onFail() {
                                Log.e("!!!!!!", "JSApiChooseImage cancel callback ");
                                // The JS side sees a failed batch as a cancel, not as an error.
                                callback.complete("cancel", null);
                            }
                        });
                    } else {
                        callback.complete("cancel", null);
                        return;
                    }
                } else {
                    callback.complete("cancel", null);
                }
            }
        });
    }

    /**
     * Camera mode: CODE_TAKE_PHOTO_SUCCESS carries an "imagePath" URI. The image is decoded, re-encoded
     * as JPEG at quality 100 for sizeType "original", else 50, and written to a new temp file. Any
     * exception falls through to "cancel".
     */
    private void takePhoto(final ServiceJSDispatcher dispatcher, final JSCallback callback, final int count, final String taskId, final JSONArray sizeType) {
        Intent intent = new Intent(dispatcher.context, ChooseImageActivity.class);
        intent.putExtra("type", "camera");
        intent.putExtra("count", count);
        intent.putExtra("taskId", taskId);

        ChooseImageActivity.launchIntent(dispatcher.context, intent, new ChooseImageActivity.OnChooseImageCallback() {
            @Override
            public void onChooseImage(String taskId, int resultCode, Intent intent) {
                if (resultCode == ChooseImageActivity.CODE_TAKE_PHOTO_SUCCESS) {

                    // imagePath holds a URI string, which is read through the content resolver
                    // rather than as a plain file path.
                    String path = intent.getStringExtra("imagePath");

                    Uri fileUri = Uri.parse(path);

                    try {

                        InputStream inputstream = dispatcher.context.getContentResolver().openInputStream(fileUri);
                        Bitmap original = BitmapFactory.decodeStream(inputstream);
                        inputstream.close();

                        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();

                        // With a null ExifInterface, rotatingImage returns the bitmap as decoded,
                        // so no EXIF rotation happens on this path.
                        original = ImageChooseDealUtils.rotatingImage(original, null);

                        original.compress(Bitmap.CompressFormat.JPEG, "original".equals(sizeType.optString(0)) ? 100 : 50, bytearrayoutputstream);
                        // The encoded bytes are already in the buffer, so the bitmap's memory can
                        // be released before the file is written.
                        original.recycle();

                        // Uses the same destination scheme as album picks: a fresh temp_*.jpg
                        // under the app's temporary directory.
                        Map desFileInfo = ImageChooseDealUtils.getDesFileInfo(dispatcher.context, dispatcher.service.resource.appId);

                        File desFile = (File) desFileInfo.get("desFile");
                        String desFileName = (String) desFileInfo.get("fileName");

                        FileOutputStream fileoutputstream = new FileOutputStream(desFile);
                        fileoutputstream.write(bytearrayoutputstream.toByteArray());
                        fileoutputstream.flush();
                        fileoutputstream.close();
                        bytearrayoutputstream.close();

                        // Same result shape as album mode, with exactly one entry.
                        String[] tmpFiles = new String[1];
                        tmpFiles[0] = desFileName;

                        JSONArray jsonArray = new JSONArray();
                        JSONObject itemObject = new JSONObject();
                        try {
                            itemObject.put("path", desFileName);
                            itemObject.put("size", desFile.length());
                        } catch (JSONException e) {
                        }
                        jsonArray.put(itemObject);


                        Map<String, Object> resultMap = new HashMap<String, Object>();
                        resultMap.put("tempFilePaths", tmpFiles);
                        resultMap.put("tempFiles", jsonArray);
                        callback.success(resultMap);

                        // Returning here keeps a successful shot from also reaching the "cancel"
                        // below.
                        return;

                    } catch (Exception e) {
                    }
                }
                // Reached for every result code other than CODE_TAKE_PHOTO_SUCCESS, including a
                // failed open or decode caught above.
                callback.complete("cancel", null);
            }
        });
    }


}
