/*
 * Computes an MD5 digest of a byte array and returns it as lowercase hexadecimal text, or null
 * when the platform has no MD5 implementation.
 */
package com.lannerix.utils;

import android.content.Context;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppUtils {

	Context mContext;

	public AppUtils(Context c){
		mContext = c;
	}

	//MD5摘要, 32位小写十六进制
	public String toMD5(byte[] bytes){
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
}
