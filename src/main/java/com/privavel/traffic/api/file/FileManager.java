/*
 * Maps mini-app file URLs to absolute paths inside per-app temporary and document directories,
 * moves files into the document directory and clears temporary files. Temporary files live under
 * the external cache dir and documents under the external files dir, each in a "minapp-files"
 * folder with one subfolder per appId. localPathForUrl is the shared resolver that the file APIs
 * call, and pathInsideDirectory keeps each result inside its directory. One process-wide instance
 * holds the context.
 */
package com.privavel.traffic.api.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

public class FileManager {
	private Context mContext;
	private static FileManager instance;
	
	private FileManager(Context context) {
		this.mContext = context;
	}
	
	/**
	 * Synchronized so concurrent first calls create a single instance; the context from the first
	 * call is kept and later ones are ignored.
	 */
	public synchronized static FileManager getInstance(Context context) {
		if (instance == null) {
			instance = new FileManager(context);
		}
		return instance;
	}
	
	public void load() {
		clearTemporaryFiles();
	}
	
	/**
	 * Returns null if the URL does not resolve, decoding fails or any exception is thrown.
	 */
	public Bitmap dataForPath(String path, String appId) {
		Bitmap ret = null;
		try {
			ret = BitmapFactory.decodeFile(localPathForUrl(path, appId));
		} catch (Exception e) {
		}
		return ret;
	}
	
	public String localPathForUrl(String path, String appId) {
		if (TextUtils.isEmpty(path)) {
			return null;
		} else if (path.startsWith("file://")) {
			// only files of this app's own temporary and document directories
			String localPath = path.substring(7);
			for (String directory : new String[]{getTemporaryDirectoryForAppId(appId), getDocumentDirectoryForAppId(appId)}) {
				if (localPath.startsWith(directory + File.separator)) {
					return pathInsideDirectory(directory, localPath.substring(directory.length() + 1));
				}
			}
			return null;
		} else if (path.startsWith("wxfile://")) {
			String fileName = path.substring(9);
			if (fileName.startsWith("temp_")) {
				return pathInsideDirectory(getTemporaryDirectoryForAppId(appId), fileName);
			} else {
				return pathInsideDirectory(getDocumentDirectoryForAppId(appId), fileName);
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the joined path, not its canonical form, and only when the canonical target lies
	 * strictly under the canonical directory. "../x" resolves outside and gives null, as do the
	 * directory itself and an IOException.
	 */
	private String pathInsideDirectory(String directory, String fileName) {
		String path = directory + File.separator + fileName;
		try {
			String base = new File(directory).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			if (target.startsWith(base + File.separator)) {
				return path;
			}
		} catch (IOException e) {
		}
		return null;
	}
	
	public String moveFileToDocumentDirectory(String path, String appId, String format) {
		String localFilePath = localPathForUrl(path, appId);
		
		// The name is the MD5 of the resolved path, so the same source gets the same name. md5
		// returns "" for a null path, so an unresolvable URL ends here.
		String fileName = FileUtils.md5(localFilePath);
		
		if (TextUtils.isEmpty(fileName)) {
			return null;
		}
		
		if (TextUtils.isEmpty(format)) {
			// The extension is the text after the last dot, so "/a/b.png" gives "png".
			format = localFilePath.substring(localFilePath.lastIndexOf(".") + 1);
		}
		
		// A hash plus ".png" when a format is present; with no format there is no dot.
		fileName = String.format("%s%s", fileName, TextUtils.isEmpty(format)? "" : String.format("%s%s", ".", format));
		
		String filePath = createDocumentDirectoryForAppId(appId);
		
		File originFile = new File(localFilePath);
		if (!originFile.exists()) {
			return null;
		}
		
		File newFile = new File(filePath, fileName);
		// On success the source file is gone; a failed rename returns null.
		if(!originFile.renameTo(newFile)){
			return null;
		}
		
		// Hex hash names never start with "temp_", so localPathForUrl maps this URL back to the
		// document directory.
		return String.format("%s%s", "wxfile://", fileName);
	}
	
	public String moveFileToTemporaryDirectory(String path, String appId, String format) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		
		if (path.startsWith("/")) {
			return path;
		}
		
		return "";
	}
	
	/**
	 * Empties the temporary root for every appId but keeps the root itself.
	 */
	public void clearTemporaryFiles() {
		String tempDirectory = getTemporaryDirectory();
		File temp = new File(tempDirectory);
		
		if (!temp.exists()) {
			return;
		}
		
		File[] files = temp.listFiles(); 
		if (files != null && files.length > 0) {
			for(int i = 0; i < files.length; i++) {
				deleteFile(files[i]);
			}
		}
	}
	
	private void deleteFile(File file) {
		// Children are deleted before their directory because deleting a non-empty directory
		// fails.
		if (file.isDirectory()) {
			File[] files = file.listFiles();  
			for (int i = 0; i < files.length; i++) {
				deleteFile(files[i]);
			}
			file.delete();
		} else {
			if (file.exists()) {
				file.delete();
			}
		}
	}
	
	public String getTemporaryDirectoryForAppId(String appId) {
		return String.format("%s%s%s", getTemporaryDirectory(), File.separator, appId);
	}
	
	public String getTemporaryDirectory() {
		return String.format("%s%s%s",  mContext.getExternalCacheDir().getAbsolutePath(), File.separator, "minapp-files");
	}
	
	public String getDocumentDirectory() {
		return String.format("%s%s%s",  mContext.getExternalFilesDir(null).getAbsolutePath(), File.separator, "minapp-files");
	}
	
	/**
	 * Creates the folder when it is absent and returns its absolute path in either case.
	 */
	private String createDocumentDirectoryForAppId(String appId) {
		String path = getDocumentDirectory();
		File dir = new File(String.format("%s%s%s", path, File.separator, appId));
		if(!dir.exists()){
			dir.mkdirs();
			return dir.getAbsolutePath();
		}else if (dir.exists()) {
			return dir.getAbsolutePath();
		} else {
			return null;
		}
	}
	
	public String getDocumentDirectoryForAppId(String appId) {
		return String.format("%s%s%s", getDocumentDirectory(), File.separator, appId);
	}
}
