/*
 * Small string helpers for joining, MD5 hex digests and literal splitting.
 */
package com.talviria.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.regex.Pattern;

public class StringUtil {

	/**
	 * 以逗号连接列表，如号码列表
	 */
	public static String arrayToString(List<String> list) {
		return String.join(",", list);
	}

	/**
	 * 字符串 UTF-8 字节的 MD5，32 位小写十六进制
	 */
	public static String string2MD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			// %032x restores the leading zeros that BigInteger drops, so a digest starting with
			// byte 0x0a prints as "0a...".
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 按字面分隔符拆分，如 "||||"、"$$$$"、"\r\n"
	 */
	public static String[] split(String str, String separator) {
		// Pattern.quote makes "||||" a literal rather than a regex of empty alternatives.
		// String.split drops trailing empty fields.
		return str.split(Pattern.quote(separator));
	}
}
