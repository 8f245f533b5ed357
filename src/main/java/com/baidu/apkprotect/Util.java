package com.baidu.apkprotect;

import java.math.BigInteger;
import java.security.MessageDigest;

public class Util {

	/**
	 * MD5 digest of the string's UTF-8 bytes as 32 lowercase hex digits.
	 */
	public static String getStringMD5(String source) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[] digest = md5.digest(source.getBytes("UTF-8"));
		return String.format("%032x", new BigInteger(1, digest));
	}
}
