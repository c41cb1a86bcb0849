/*
 * Every public method builds a form body with form and hands it to request, which posts it and
 * returns the whole answer decoded as one string. The sendPost family leaves values unencoded,
 * while the post family URL-encodes them in the given charset.
 */
package com.talviria.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 表单 POST（HttpURLConnection，JVM 的 http.proxyHost/http.proxyPort 设置对其生效）；
 * 答复不是 200 或没有答复时抛出异常
 */
public class NetUtil {

	/**
	 * 参数值原样提交（调用方自行 URL 编码），答复按 UTF-8 读取
	 */
	public static String sendPost(String url, Map<String, String> params) throws IOException {
		// A null charset tells form not to encode, and UTF-8 is then used for the body bytes and
		// the answer.
		return request(url, form(params, null), "UTF-8");
	}

	/**
	 * 同 sendPost，答复的各行以 "\r\n" 连接
	 */
	public static String sendPostLine(String url, Map<String, String> params) throws IOException {
		BufferedReader reader = new BufferedReader(new StringReader(sendPost(url, params)));
		List<String> lines = new ArrayList<String>();
		// Re-joins the lines, so "a\nb\n" becomes "a\r\nb": line endings are normalized and the
		// last one is dropped.
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			lines.add(line);
		}
		return String.join("\r\n", lines);
	}

	public static String post(String url, Map<String, String> params) throws IOException {
		return post(url, params, "UTF-8");
	}

	/**
	 * 参数值按 charset 做 URL 编码，答复按 charset 读取
	 */
	public static String post(String url, Map<String, String> params, String charset) throws IOException {
		return request(url, form(params, charset), charset);
	}

	private static String form(Map<String, String> params, String charset) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			// A null value is sent as an empty one, and keys are never encoded.
			String value = e.getValue() == null ? "" : e.getValue();
			sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=');
			sb.append(charset == null ? value : URLEncoder.encode(value, charset));
		}
		return sb.toString();
	}

	private static String request(String url, String body, String charset) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Connecting and reading each get 30 seconds, and a timeout surfaces as an IOException.
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
		OutputStream out = conn.getOutputStream();
		out.write(body.getBytes(charset));
		out.close();
		int code = conn.getResponseCode();
		// Any other status disconnects without reading the body.
		if (code != 200) {
			conn.disconnect();
			throw new IOException("HTTP " + code + " from " + url);
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n = in.read(b); n != -1; n = in.read(b)) {
			buf.write(b, 0, n);
		}
		in.close();
		// The whole body is buffered before decoding, so multi-byte characters split across reads
		// still decode correctly.
		return new String(buf.toByteArray(), charset);
	}
}
