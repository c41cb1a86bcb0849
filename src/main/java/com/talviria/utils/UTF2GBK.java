package com.talviria.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UTF2GBK {

	/**
	 * 按 GB2312 取得的文本的 UTF-8 形式，每个字节写作 %XX，便于与原文对照
	 */
	public static String gb2312ToUtf8(String str) throws UnsupportedEncodingException {
		return URLEncoder.encode(str, "UTF-8");
	}
}
