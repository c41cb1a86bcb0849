package com.talviria.sms.addons.aisle;

import com.talviria.sms.service.data.SmsAisle;
import com.talviria.sms.service.data.SmsSendResult;
import com.talviria.sms.service.data.SmsTaskData;
import com.talviria.utils.StringUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.sf.json.JSONObject;

import stubs.SmsVendorStub;

/** The tests' view of the in-memory database, and the HTTP stand-in started once on the proxy port. */
class Rows {
	static final String STUB = "http://127.0.0.1:" + Integer.getInteger("http.proxyPort");
	private static boolean started;

	static synchronized void startStub() throws Exception {
		if (!started) {
			SmsVendorStub.start(Integer.getInteger("http.proxyPort"));
			started = true;
		}
	}

	/** the URL of a server on this machine that answers every request with this body, as a vendor's gateway would */
	static String answering(String body) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, b.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(b);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** each row's columns joined by a space; none for a statement that is not a query */
	static List<String> rows(String sql) throws Exception {
		Properties p = new Properties();
		try (InputStream in = Rows.class.getResourceAsStream("/db.properties")) {
			p.load(in);
		}
		List<String> rows = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection(p.getProperty("url"), p.getProperty("user"), p.getProperty("password"));
				Statement st = c.createStatement()) {
			ResultSet rs = st.execute(sql) ? st.getResultSet() : null;
			while (rs != null && rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.append(i > 1 ? " " : "").append(rs.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	static void clear() throws Exception {
		for (String table : new String[] { "sms_send_package", "sms_send_result", "sms_report", "sms_reply" }) {
			rows("DELETE FROM " + table);
		}
	}

	static <T extends BaseAisleAdapter> T aisle(T aisle, String params) {
		SmsAisle smsAisle = new SmsAisle();
		smsAisle.setId(7L);
		aisle.setSmsAisle(smsAisle);
		aisle.setAisleId(7L);
		if (params != null) {
			aisle.setParams(JSONObject.fromObject(params.replace("STUB", STUB)));
		}
		return aisle;
	}

	static SmsTaskData task(String text) {
		SmsTaskData task = new SmsTaskData();
		task.setTaskId(42L);
		task.setUserId(3L);
		task.setText(text);
		task.setTaskSendTime(new Date());
		return task;
	}

	/** a send result at 99 under this id */
	static void sent(String id, String mobile) {
		SmsSendResult r = new SmsSendResult(id);
		r.setMobile(mobile);
		r.setState(99);
		BaseAisle.saveSendResult(r);
	}

	/** send results at 99 under MD5(smsId + mobile), as most aisles build the id */
	static void sentUnder(String smsId, String... mobiles) {
		for (String mobile : mobiles) {
			sent(StringUtil.string2MD5(smsId + mobile), mobile);
		}
	}

	static List<String> results() throws Exception {
		return rows("SELECT mobile, state FROM sms_send_result ORDER BY mobile");
	}

	static List<String> reports() throws Exception {
		return rows("SELECT mobile, state, state_code FROM sms_report ORDER BY mobile");
	}

	static List<String> replies() throws Exception {
		return rows("SELECT mobile, content, aisle_code, aisle_id FROM sms_reply ORDER BY mobile");
	}

	static Map<String, String> map(String... keyValues) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) {
			m.put(keyValues[i], keyValues[i + 1]);
		}
		return m;
	}

	/** the ids that the stand-in gave its last n accepted messages, oldest first */
	static List<String> lastIds(int n) {
		List<String> ids = new ArrayList<String>();
		List<String> r = SmsVendorStub.received;
		for (String line : r.subList(r.size() - n, r.size())) {
			ids.add(line.split(" ")[1]);
		}
		return ids;
	}
}
