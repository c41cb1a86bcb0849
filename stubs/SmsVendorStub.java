/*
 * Stand-in for the five SMS operators' HTTP interfaces that the aisles post to (FengChuang, MaiDao,
 * FutureWireless, JuXin, Qxxt), so that their sends, report pulls and reply pulls run on this machine.
 * Not the operators' code: written from what the aisles send and parse. JDK only.
 * Start: java stubs/SmsVendorStub.java 8060
 * The aisles' default URLs reach it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8060.
 * A phone's reply: POST /mo with vendor (fengchuang or qxxt), mobile and text; that vendor's reply pull hands it out once.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicLong;

public class SmsVendorStub {
	public static final String MAIDAO_SEND = "/webservice.asmx/mdsmssend";
	/** each accepted message: vendor, id, numbers, text */
	public static final List<String> received = Collections.synchronizedList(new ArrayList<>());
	static final Map<String, List<String[]>> unreported = new HashMap<>(); // vendor -> {id, mobile}
	static final Map<String, List<String[]>> replies = new HashMap<>(); // vendor -> {mobile, text}
	// FengChuangAisle reads its send id as an Integer
	static final AtomicLong ids = new AtomicLong(System.currentTimeMillis() / 1000 % 1000000000L);

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]));
		System.out.println("SmsVendorStub on 127.0.0.1:" + args[0]);
	}

	/** serves one request at a time, in a thread of its own */
	public static ServerSocket start(int port) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					handle(s);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		return server;
	}

	// com.sun.net.httpserver answers 404 by itself to a proxied request line without a path
	// ("POST http://203.0.113.10:8860 HTTP/1.1", FutureWireless's default URLs), so the request is read here.
	static void handle(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		String requestLine = line(in);
		int length = 0;
		// Only Content-Length sets the body size, so a chunked body reads as empty here, where an
		// HTTP/1.1 server must decode chunked bodies.
		for (String h = line(in); !h.isEmpty(); h = line(in)) {
			if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
		}
		byte[] body = new byte[length];
		in.readFully(body);
		// through a proxy the request line holds the whole URL; the path alone picks the vendor
		String path = URI.create(requestLine.split(" ")[1]).getPath();
		String charset = path.endsWith(".action") || path.equals("/t.php") ? "GB2312" : "UTF-8";
		Map<String, String> f = form(new String(body, charset), charset);
		String re;
		switch (path) {
		case "/sendSMS.action": re = fengChuangSend(f); break;
		case "/getSmsReport.action": re = fengChuangReport(f); break;
		case "/getSmsMo.action": re = fengChuangReply(f); break;
		case "/t.php": re = f.toString(); break;
		case MAIDAO_SEND: re = xml(maiDaoSend(f)); break;
		case "/reportservice.asmx/report": re = xml(maiDaoReport(f)); break;
		case "": case "/": re = futureWirelessSend(f); break;
		case "/smsBigSend.api.php": re = juXinSend(f); break;
		case "/v4/sms/send.do": re = qxxtSend(f); break;
		case "/v4/sms/pull_status.do": re = qxxtReport(f); break;
		case "/v4/sms/get_reply.do": re = qxxtReply(f); break;
		case "/mo":
			list(replies, f.get("vendor")).add(new String[] { f.get("mobile"), f.get("text") });
			re = "ok";
			break;
		default: re = null;
		}
		byte[] b = (re == null ? "no such path: " + path : re).getBytes(charset);
		OutputStream out = s.getOutputStream();
		out.write(("HTTP/1.1 " + (re == null ? "404 Not Found" : "200 OK") + "\r\nContent-Type: text/plain; charset=" + charset
				+ "\r\nContent-Length: " + b.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(b);
		out.flush();
	}

	static String line(DataInputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c = in.read(); c != '\n' && c != -1; c = in.read()) {
			if (c != '\r') sb.append((char) c);
		}
		return sb.toString();
	}

	static String fengChuangSend(Map<String, String> f) {
		List<String> m = mobiles(f.get("Phones"));
		if (!fengChuangAccount(f)) return "-1";
		if (m.isEmpty()) return "-8";
		if (!m.stream().allMatch(SmsVendorStub::valid)) return "-5";
		if (f.getOrDefault("Content", "").isEmpty()) return "-9";
		return accept("fengchuang", m, f.get("Content"));
	}

	static String fengChuangReport(Map<String, String> f) {
		if (!fengChuangAccount(f)) return "-1";
		StringJoiner re = new StringJoiner("||||");
		for (String[] r : take(unreported, "fengchuang")) {
			// Every pulled report says DELIVRD at the current time, whatever number it was sent
			// to, and the other report pulls do the same; a real gateway reports each message's
			// actual state and time.
			re.add(r[0] + "$$$$" + r[1] + "$$$$" + now("yyyy/MM/dd HH:mm:ss") + "$$$$0$$$$DELIVRD");
		}
		return re.toString();
	}

	static String fengChuangReply(Map<String, String> f) {
		if (!fengChuangAccount(f)) return "-1";
		StringJoiner re = new StringJoiner("||||");
		for (String[] r : take(replies, "fengchuang")) {
			re.add(r[0] + "$$$$" + r[1] + "$$$$" + now("yyyy/MM/dd HH:mm:ss"));
		}
		return re.toString();
	}

	static boolean fengChuangAccount(Map<String, String> f) {
		// Only the fixed placeholder credentials pass here, where a real interface checks each
		// account against its own login.
		return "YOUR_ACCOUNT".equals(f.get("Account")) && "YOUR_PASSWORD".equals(f.get("Password"));
	}

	static String maiDaoSend(Map<String, String> f) {
		List<String> m = mobiles(f.get("mobile"));
		if (!maiDaoAccount(f)) return "-2";
		if (m.isEmpty()) return "-604";
		if (!m.stream().allMatch(SmsVendorStub::valid)) return "-6";
		if (f.getOrDefault("content", "").isEmpty()) return "-605";
		return accept("maidao", m, f.get("content"));
	}

	static String maiDaoReport(Map<String, String> f) {
		if (!maiDaoAccount(f)) return "-2";
		// markId,destTermId,mobile,msgId,stat,recvTime
		StringBuilder re = new StringBuilder("\n");
		for (String[] r : take(unreported, "maidao")) {
			re.append("0,0,").append(r[1]).append(',').append(r[0]).append(",DELIVRD,").append(now("yyyy-MM-dd HH:mm:ss")).append('\n');
		}
		return re.toString();
	}

	static boolean maiDaoAccount(Map<String, String> f) {
		return "YOUR_SN".equals(f.get("sn")) && md5("YOUR_SN" + "YOUR_PASSWORD").toUpperCase().equals(f.get("pwd"));
	}

	static String futureWirelessSend(Map<String, String> f) {
		String content = f.getOrDefault("content", "");
		String sign = md5(URLEncoder.encode(content, StandardCharsets.UTF_8) + "YOUR_PASSWORD");
		List<String> m = mobiles(f.get("destMobiles"));
		if (!"YOUR_CUST_CODE".equals(f.get("cust_code")) || !sign.equals(f.get("sign"))) return "ERROR:cust_code or sign";
		if (m.isEmpty() || content.isEmpty()) return "ERROR:destMobiles or content empty";
		StringBuilder re = new StringBuilder("SUCCESS:submitted\r\n");
		for (String p : m) {
			// mobile:msgid:code, 15 for a number that the channel can't serve
			String msgId = valid(p) ? accept("futurewireless", List.of(p), content) : String.valueOf(ids.incrementAndGet());
			re.append(p).append(':').append(String.format("%020d", Long.parseLong(msgId))).append(valid(p) ? ":0" : ":15").append("\r\n");
		}
		return re.toString();
	}

	static String juXinSend(Map<String, String> f) {
		List<String> m = mobiles(f.get("p"));
		if (!"YOUR_USERNAME".equals(f.get("username")) || !"YOUR_PASSWORD".equals(f.get("pwd"))) return "{\"status\":106}";
		if (m.isEmpty() || f.getOrDefault("msg", "").isEmpty()) return "{\"status\":101}";
		StringJoiner list = new StringJoiner(",");
		for (String p : m) {
			if (valid(p)) {
				String mid = Long.toHexString(Long.parseLong(accept("juxin", List.of(p), f.get("msg"))));
				list.add("{\"p\":" + q(p) + ",\"mid\":" + q(mid) + "}");
			}
		}
		return list.length() == 0 ? "{\"status\":102}" : "{\"status\":100,\"list\":[" + list + "]}";
	}

	static String qxxtSend(Map<String, String> f) {
		List<String> m = mobiles(f.get("mobile"));
		if (!qxxtSigned(f)) return "{\"code\":1}";
		if (m.isEmpty() || f.getOrDefault("text", "").isEmpty()) return "{\"code\":7}";
		if (!m.stream().allMatch(SmsVendorStub::valid)) return "{\"code\":3}";
		return "{\"code\":0,\"result\":{\"sid\":" + q(accept("qxxt", m, f.get("text"))) + "}}";
	}

	static String qxxtReport(Map<String, String> f) {
		if (!qxxtSigned(f)) return "{\"code\":1}";
		StringJoiner list = new StringJoiner(",");
		for (String[] r : take(unreported, "qxxt")) {
			list.add("{\"sid\":" + q(r[0]) + ",\"mobile\":" + q(r[1]) + ",\"state\":\"DELIVRD\",\"user_receive_time\":" + q(now("yyyy-MM-dd HH:mm:ss")) + "}");
		}
		return "{\"code\":0,\"sms_status\":[" + list + "]}";
	}

	static String qxxtReply(Map<String, String> f) {
		if (!qxxtSigned(f)) return "{\"code\":1}";
		StringJoiner list = new StringJoiner(",");
		for (String[] r : take(replies, "qxxt")) {
			list.add("{\"mobile\":" + q(r[0]) + ",\"text\":" + q(r[1]) + ",\"reply_time\":" + q(now("yyyy-MM-dd HH:mm:ss")) + "}");
		}
		return "{\"code\":0,\"sms_reply\":[" + list + "]}";
	}

	/** MD5(uid + key + timestamp), or the account in place of the uid (V3) */
	static boolean qxxtSigned(Map<String, String> f) {
		String tail = "YOUR_API_KEY" + f.get("timestamp");
		String sign = f.get("sign");
		return "18".equals(f.get("uid")) && (md5("18" + tail).equals(sign) || md5("10020" + tail).equals(sign));
	}

	/** keeps the message for the next report pull, prints it and returns its id */
	static String accept(String vendor, List<String> mobiles, String text) {
		String id = String.valueOf(ids.incrementAndGet());
		for (String p : mobiles) {
			list(unreported, vendor).add(new String[] { id, p });
		}
		String line = vendor + " " + id + " " + mobiles + " " + text;
		received.add(line);
		System.out.println(line);
		return id;
	}

	static List<String[]> list(Map<String, List<String[]>> map, String vendor) {
		return map.computeIfAbsent(vendor, v -> new ArrayList<>());
	}

	static List<String[]> take(Map<String, List<String[]>> map, String vendor) {
		List<String[]> items = map.remove(vendor);
		return items == null ? List.of() : items;
	}

	static List<String> mobiles(String s) {
		return s == null || s.isEmpty() ? List.of() : Arrays.asList(s.split(","));
	}

	static boolean valid(String mobile) {
		return mobile.matches("1\\d{10}");
	}

	static Map<String, String> form(String body, String charset) {
		Map<String, String> f = new HashMap<>();
		for (String pair : body.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) f.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), Charset.forName(charset)));
		}
		return f;
	}

	static String xml(String text) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://tempuri.org/\">" + text + "</string>";
	}

	static String q(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static String md5(String s) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String now(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}
}
