/*
 * Hex digest helpers: MD5 of a string, MD5 and SHA-1 of a file's contents, and a file extension
 * taken from an HTTP response's Content-Type.
 */
package com.privavel.traffic.api.file;

import android.text.TextUtils;

import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils {
	
	/**
	 * Lowercase hex characters, indexed by a 4-bit value.
	 */
	protected static char hexDigits[] = new char[]{'0', '1', '2', '3', '4', '5', '6',    '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
	
	/**
	 * Returns "" for null or empty input. getBytes uses the platform default charset.
	 */
	public static String md5(String content) {
		if (TextUtils.isEmpty(content)) {
			return "";
		}
		try {
            byte[] btInput = content.getBytes();
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            mdInst.update(btInput);
            byte[] md = mdInst.digest();
            StringBuffer sb = new StringBuffer("");
            for (byte b : md) {
                // The mask gives 0–255, and the padding keeps two characters per byte, so 0x0a
                // becomes "0a" and the result is always 32 characters.
                int i = b & 0xFF;
                if (i < 0x10)
                    sb.append('0');
                sb.append(Integer.toHexString(i));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
	}
	
	public static String getFileExtension(Response response) {
		String type = response.header("Content-TYPE");
		if (!TextUtils.isEmpty(type) && (type.contains("/"))) {
			// The extension is everything after the first slash, so "image/png" gives "png".
			return type.substring(type.indexOf("/") + 1, type.length());
		}
		
		return "";
	}
	
	/**
	 * Reads the file in 1024-byte chunks and returns null for a null file, a non-file or any
	 * error.
	 */
	public static String getFileMD5(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		
		MessageDigest digest = null;
		byte[] buffer = new byte[1024];
		int len;
		try (FileInputStream fis = new FileInputStream(file)) {
			digest = MessageDigest.getInstance("MD5");
			while ((len = fis.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		BigInteger bigInt = new BigInteger(1, digest.digest());
		// %032x restores the leading zeros that BigInteger drops.
		return String.format("%032x", bigInt);
	}
	
	/**
	 * Maps the whole file read-only for hashing and returns "" on any exception.
	 */
	public static String getFileSha1(File file) {
		try (FileInputStream in = new FileInputStream(file); FileChannel ch = in.getChannel()) {
			MessageDigest messagedigest = MessageDigest.getInstance("SHA-1");
			messagedigest.update(ch.map(FileChannel.MapMode.READ_ONLY, 0,
					file.length()));
			return bufferToHex(messagedigest.digest());
		} catch (Exception e) {
			return "";
		}
	}
	
	private static String bufferToHex(byte bytes[]) {
		return bufferToHex(bytes, 0, bytes.length);
	}
	
	private static String bufferToHex(byte bytes[], int offset, int length) {
		StringBuffer stringbuffer = new StringBuffer(2 * length);
		int end = offset + length;
		for (int i = offset; i < end; i++) {
			appendHexPair(bytes[i], stringbuffer);
		}
		return stringbuffer.toString();
	}
	
	private static void appendHexPair(byte bt, StringBuffer stringbuffer) {
		// High nibble first, so 0xAB appends "a" then "b".
		char c0 = hexDigits[(bt & 0xf0) >> 4];
		char c1 = hexDigits[bt & 0xf];
		stringbuffer.append(c0);
		stringbuffer.append(c1);
	}
}
