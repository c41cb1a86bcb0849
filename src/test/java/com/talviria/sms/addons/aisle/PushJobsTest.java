/*
 * Hands each aisle's pushReport and pushReply the form map that its vendor posts, then reads the
 * database through Rows to check what was stored. Before each test the send package, send result,
 * report and reply tables are emptied, so each assertion sees only that test's rows. A report test
 * first saves send results at state 99 under the id the aisle will look up. It then expects one
 * report row per record, with each result moved to 100 for DELIVRD or 31 for UNDELIV. Reply tests
 * expect one reply row per record, each carrying aisle id 7 as set by Rows.aisle.
 */
package com.talviria.sms.addons.aisle;

import static com.talviria.sms.addons.aisle.Rows.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;

/** The push jobs: each aisle fed its vendor's format, two items where the format holds more than one. */
public class PushJobsTest {
	/**
	 * The queries order rows by mobile, so M1's row comes first in every expected list.
	 */
	static final String M1 = "13800000001", M2 = "13800000002";

	@Before
	public void clear() throws Exception {
		Rows.clear();
	}

	@Test
	public void fengChuangPushReport() throws Exception {
		// Results are saved under MD5("1001" + mobile), so the states change only if the report's
		// id 1001, joined with each record's mobile, hashes to these same keys.
		sentUnder("1001", M1, M2);
		// Records are split on |||| and fields on $$$$, in the order id, mobile, time, a flag and
		// the state.
		aisle(new FengChuangAisle(), null).pushReport(map("data",
				"1001$$$$13800000001$$$$2026/12/17 10:00:00$$$$0$$$$DELIVRD||||1001$$$$13800000002$$$$2026/12/17 10:00:05$$$$1$$$$UNDELIV"));
		assertEquals(asList(M1 + " DELIVRD 100", M2 + " UNDELIV 31"), reports());
		assertEquals(asList(M1 + " 100", M2 + " 31"), results());
		// The receive time arrives slash-separated and is expected back dash-separated.
		assertEquals(asList("2026-12-17 10:00:00"), rows("SELECT receive_date FROM sms_report WHERE mobile = '" + M1 + "'"));
	}

	@Test
	public void fengChuangPushReply() throws Exception {
		aisle(new FengChuangAisle(), null).pushReply(map("data",
				"13800000001$$$$好的$$$$2026/12/17 10:00:00||||13800000002$$$$退订$$$$2026/12/17 10:01:00"));
		// The push carries no aisle code, yet each reply row is expected to hold 2.
		assertEquals(asList(M1 + " 好的 2 7", M2 + " 退订 2 7"), replies());
	}

	@Test
	public void maiDaoPushReport() throws Exception {
		// The fourth comma field, 2001, is the id that is hashed with the mobile; records are
		// split on semicolons.
		sentUnder("2001", M1, M2);
		aisle(new MaiDaoAisle(), null).pushReport(map("args",
				"0,1,13800000001,2001,DELIVRD,2026-12-17 10:00:00;0,2,13800000002,2001,UNDELIV,2026-12-17 10:00:05"));
		assertEquals(asList(M1 + " DELIVRD 100", M2 + " UNDELIV 31"), reports());
		assertEquals(asList(M1 + " 100", M2 + " 31"), results());
	}

	@Test
	public void maiDaoPushReply() throws Exception {
		aisle(new MaiDaoAisle(), null).pushReply(map("sms_reply",
				"{\"mobile\":\"13800000001\",\"text\":\"好的\",\"reply_time\":\"2026-12-17 10:00:00\"}"));
		assertEquals(asList(M1 + " 好的 2 7"), replies());
	}

	@Test
	public void futureWirelessPushReport() throws Exception {
		// These results are saved under the pushed 20-digit ids as they stand, with no hash, so
		// the report must match them unchanged.
		sent("59000000000000000001", M1);
		sent("59000000000000000002", M2);
		aisle(new FutureWirelessAisle(), null).pushReport(map("report",
				"59000000000000000001,13800000001,DELIVRD,2026-12-17 10:00:00^59000000000000000002,13800000002,UNDELIV,2026-12-17 10:00:05"));
		assertEquals(asList(M1 + " DELIVRD 100", M2 + " UNDELIV 31"), reports());
		assertEquals(asList(M1 + " 100", M2 + " 31"), results());
	}

	@Test
	public void futureWirelessPushReply() throws Exception {
		// The reply's aisle code is taken from sp_code, which gives 106 here.
		aisle(new FutureWirelessAisle(), null).pushReply(map("msg_id", "1", "src_mobile", M1, "msg_content", "好的", "sp_code", "106"));
		assertEquals(asList(M1 + " 好的 106 7"), replies());
	}

	@Test
	public void juXinPushReport() throws Exception {
		sent("46b991364d938571", M1);
		sent("46b991364d938572", M2);
		// The mid value is a JSON array of strings, and each string holds an id, a mobile and a
		// state separated by commas.
		aisle(new JuXinAisle(), null).pushReport(map("mid",
				"[\"46b991364d938571,13800000001,DELIVRD\",\"46b991364d938572,13800000002,UNDELIV\"]"));
		assertEquals(asList(M1 + " DELIVRD 100", M2 + " UNDELIV 31"), reports());
		assertEquals(asList(M1 + " 100", M2 + " 31"), results());
	}

	@Test
	public void juXinPushReply() throws Exception {
		aisle(new JuXinAisle(), null).pushReply(map("srcnumber", M1, "msg", "好的", "destnumber", "1069"));
		assertEquals(asList(M1 + " 好的 1069 7"), replies());
	}

	@Test
	public void qxxtPushReport() throws Exception {
		sentUnder("s1", M1, M2);
		// The JSON is URL-encoded before the push, so the aisle must decode it; each record's sid
		// s1 joined with its mobile gives the hashed result id.
		aisle(new QxxtAisle(), null).pushReport(map("sms_status", URLEncoder.encode(
				"[{\"sid\":\"s1\",\"mobile\":\"13800000001\",\"state\":\"DELIVRD\",\"user_receive_time\":\"2026-12-17 10:00:00\"},"
				+ "{\"sid\":\"s1\",\"mobile\":\"13800000002\",\"state\":\"UNDELIV\",\"user_receive_time\":\"2026-12-17 10:00:05\"}]", "UTF-8")));
		assertEquals(asList(M1 + " DELIVRD 100", M2 + " UNDELIV 31"), reports());
		assertEquals(asList(M1 + " 100", M2 + " 31"), results());
	}

	@Test
	public void qxxtPushReply() throws Exception {
		aisle(new QxxtAisle(), null).pushReply(map("sms_reply", URLEncoder.encode(
				"{\"mobile\":\"13800000001\",\"text\":\"好的\",\"reply_time\":\"2026-12-17 10:00:00\"}", "UTF-8")));
		assertEquals(asList(M1 + " 好的 2 7"), replies());
	}
}
