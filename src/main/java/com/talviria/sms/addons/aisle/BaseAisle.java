/*
 * Persists what the aisles produce through plain JDBC. Each public save method turns its objects
 * into rows of bound values and hands them to execute. Execute opens one connection per call and
 * runs the statement once per row. Connection settings are read once from /db.properties and
 * cached in settings, and connect is synchronized so concurrent first calls load them only once.
 */
package com.talviria.sms.addons.aisle;

import com.talviria.sms.service.data.SmsReply;
import com.talviria.sms.service.data.SmsReport;
import com.talviria.sms.service.data.SmsSendPackage;
import com.talviria.sms.service.data.SmsSendResult;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * 通道的存储：发送包、发送结果、状态报告和回复写入 H2 数据库（JDBC），连接设置见 db.properties，表见 schema.sql
 */
public class BaseAisle {
	/**
	 * Filled lazily by connect from the url, user and password keys, and stays null until the
	 * first save.
	 */
	private static Properties settings;

	public static void saveSendPackage(SmsSendPackage p) {
		// Values are bound in the listed column order, so a new column must be added to the SQL
		// and to the array at the same position.
		execute("INSERT INTO sms_send_package (task_id, user_id, aisle_id, state, describe, content, phone_all, phone_num, params, result) VALUES (?,?,?,?,?,?,?,?,?,?)",
				Collections.singletonList(new Object[] { p.getTaskId(), p.getUserId(), p.getAisleId(), p.getState(), p.getDescribe(),
						p.getContent(), p.getPhoneAll(), p.getPhoneNum(), p.getParams(), p.getResult() }));
	}

	public static void saveSendResult(SmsSendResult smsSendResult) {
		saveSendResult(Collections.singletonList(smsSendResult));
	}

	public static void saveSendResult(List<SmsSendResult> list) {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (SmsSendResult r : list) {
			// Array positions follow the column list. An empty list still opens a connection but
			// inserts nothing.
			rows.add(new Object[] { r.getId(), r.getTaskId(), r.getMobile(), r.getAisleId(), r.getState() });
		}
		execute("INSERT INTO sms_send_result (id, task_id, mobile, aisle_id, state) VALUES (?,?,?,?,?)", rows);
	}

	public static void saveReport(SmsReport smsReport) {
		saveReport(Collections.singletonList(smsReport));
	}

	/**
	 * 保存状态报告，并把 id 相同的发送结果的状态改为报告的 stateCode
	 */
	public static void saveReport(List<SmsReport> list) {
		List<Object[]> rows = new ArrayList<Object[]>();
		List<Object[]> states = new ArrayList<Object[]>();
		for (SmsReport r : list) {
			rows.add(new Object[] { r.getId(), r.getMobile(), r.getState(), r.getStateCode(), r.getReceiveDate() });
			states.add(new Object[] { r.getStateCode(), r.getId() });
		}
		// Reports are inserted before the update runs, so if the insert throws, no send result
		// changes state.
		execute("INSERT INTO sms_report (id, mobile, state, state_code, receive_date) VALUES (?,?,?,?,?)", rows);
		// A report id with no matching send result updates zero rows without error. For example,
		// stateCode 100 for id X sets every sms_send_result row with id X to 100.
		execute("UPDATE sms_send_result SET state = ? WHERE id = ?", states);
	}

	public static void saveReply(BaseAisleAdapter aisle, SmsReply smsReply) {
		saveReply(aisle, Collections.singletonList(smsReply));
	}

	/**
	 * 保存回复，记下收到回复的通道类
	 */
	public static void saveReply(BaseAisleAdapter aisle, List<SmsReply> list) {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (SmsReply r : list) {
			// aisle_class takes the runtime class of the adapter passed in, not its
			// aisleClassName.
			rows.add(new Object[] { r.getId(), r.getMobile(), r.getContent(), r.getAisleCode(), r.getAisleId(), aisle.getClass().getName() });
		}
		execute("INSERT INTO sms_reply (id, mobile, content, aisle_code, aisle_id, aisle_class) VALUES (?,?,?,?,?,?)", rows);
	}

	private static void execute(String sql, List<Object[]> rows) {
		try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (Object[] row : rows) {
				for (int i = 0; i < row.length; i++) {
					ps.setObject(i + 1, row[i]);
				}
				// Each row runs as its own executeUpdate under the connection's default
				// auto-commit, so a failure part way through leaves the earlier rows stored.
				ps.executeUpdate();
			}
		} catch (Exception e) {
			// Every SQL or I/O failure, including a missing db.properties, reaches the caller
			// unchecked.
			throw new IllegalStateException(e);
		}
	}

	private static synchronized Connection connect() throws Exception {
		if (settings == null) {
			Properties p = new Properties();
			try (InputStream in = BaseAisle.class.getResourceAsStream("/db.properties")) {
				p.load(in);
			}
			settings = p;
		}
		return DriverManager.getConnection(settings.getProperty("url"), settings.getProperty("user"), settings.getProperty("password"));
	}
}
