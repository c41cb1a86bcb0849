/*
 * Runs the five HTTP aisles against the vendor server from SmsVendorStub, which is started once
 * per class; stored rows are cleared before each test. Each test sends, pulls or receives through
 * one aisle. It then compares the result, package, report or reply rows left behind, written as
 * column values separated by spaces.
 */
package com.talviria.sms.addons.aisle;

import static com.talviria.sms.addons.aisle.Rows.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talviria.utils.NetUtil;
import com.talviria.utils.StringUtil;

import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.SmsVendorStub;

/** The five HTTP aisles against the stand-in: params point at it, default URLs reach it through the proxy settings. */
public class HttpAislesTest {
	static final String M1 = "13800000001", M2 = "13800000002";
	static final List<String> MOBILES = asList(M1, M2);
	/**
	 * Separate send, report, reply and balance endpoints, all under the STUB prefix.
	 */
	static final String FENGCHUANG = "{sendUrl:'STUB/sendSMS.action',reportUrl:'STUB/getSmsReport.action',replyUrl:'STUB/getSmsMo.action',"
			+ "balanceUrl:'STUB/getSmsBalance.action',username:'YOUR_ACCOUNT',pwd:'YOUR_PASSWORD'}";
	static final String MAIDAO = "{sn:'YOUR_SN',pwd:'YOUR_PASSWORD',sendUrl:'STUB" + SmsVendorStub.MAIDAO_SEND + "',reportUrl:'STUB/reportservice.asmx/report'}";
	/**
	 * All four URLs are the same 'STUB/', so one replace of the quoted form redirects them
	 * together, as the missing-code test does.
	 */
	static final String FUTUREWIRELESS = "{sendUrl:'STUB/',reportUrl:'STUB/',replyUrl:'STUB/',balanceUrl:'STUB/',username:'',pwd:'YOUR_PASSWORD',cust_code:'YOUR_CUST_CODE'}";
	static final String JUXIN = "{sendUrl:'STUB/smsBigSend.api.php',username:'YOUR_USERNAME',pwd:'YOUR_PASSWORD'}";
	static final String QXXT = "{uid:'18',account:'10020',key:'YOUR_API_KEY',iid:'120',sendUrl:'STUB/v4/sms/send.do',reportUrl:'STUB/v4/sms/pull_status.do',"
			+ "replyUrl:'STUB/v4/sms/get_reply.do',balanceUrl:'STUB/v4/sms/get_balance.do',version:'V4'}";

	@BeforeClass
	public static void stub() throws Exception {
		startStub();
	}

	@Before
	public void clear() throws Exception {
		Rows.clear();
	}

	/**
	 * Ordered by mobile, so M1's row comes first, matching the order under builds.
	 */
	static List<String> idRows() throws Exception {
		return rows("SELECT id, mobile, state FROM sms_send_result ORDER BY mobile");
	}

	/** rows for both numbers under these ids */
	static List<String> under(String id1, String id2, int state) {
		return asList(id1 + " " + M1 + " " + state, id2 + " " + M2 + " " + state);
	}

	/** rows for both numbers under MD5(smsId + mobile) */
	static List<String> under(String smsId, int state) {
		// For example, under("42", 27) expects ids MD5("42" + "13800000001") and MD5("42" +
		// "13800000002"), both at state 27.
		return under(StringUtil.string2MD5(smsId + M1), StringUtil.string2MD5(smsId + M2), state);
	}

	static List<String> packages() throws Exception {
		// "0  2" reads as state 0, an empty describe and 2 numbers.
		return rows("SELECT state, describe, phone_num FROM sms_send_package");
	}

	@Test
	public void fengChuangSend() throws Exception {
		assertTrue(aisle(new FengChuangAisle(), FENGCHUANG).sendSinglePackage(task("你好"), MOBILES));
		// The single id from lastIds(1), hashed with each number, keys both results at 99.
		assertEquals(under(lastIds(1).get(0), 99), idRows());
		assertEquals(asList("0  2"), packages());
	}

	@Test
	public void fengChuangRefusesAnEmptyText() throws Exception {
		assertFalse(aisle(new FengChuangAisle(), FENGCHUANG).sendSinglePackage(task(""), MOBILES));
		// A refused text still stores a result per number at 27, plus a package with state 1 and
		// the vendor's message.
		assertEquals(under("42", 27), idRows());
		assertEquals(asList("1 内容为空 2"), packages());
	}

	@Test
	public void fengChuangQueryReportAfterASend() throws Exception {
		FengChuangAisle aisle = aisle(new FengChuangAisle(), FENGCHUANG);
		aisle.sendSinglePackage(task("你好"), MOBILES);
		assertTrue(aisle.queryReport());
		// The report pull moves both results from 99 to 100.
		assertEquals(asList(M1 + " 100", M2 + " 100"), results());
	}

	@Test
	public void fengChuangQueryReply() throws Exception {
		// Queues reply messages at the server's /mo endpoint before the pull.
		NetUtil.post(STUB + "/mo", map("vendor", "fengchuang", "mobile", M1, "text", "好的"));
		NetUtil.post(STUB + "/mo", map("vendor", "fengchuang", "mobile", M2, "text", "退订"));
		assertTrue(aisle(new FengChuangAisle(), FENGCHUANG).queryReply());
		assertEquals(asList(M1 + " 好的 2 7", M2 + " 退订 2 7"), replies());
	}

	@Test
	public void fengChuangPullsStoreNothingWhenTheServerFails() throws Exception {
		// Both pull URLs point at a path the server does not serve, so each pull returns false and
		// stores nothing.
		FengChuangAisle aisle = aisle(new FengChuangAisle(), FENGCHUANG.replace("/getSmsReport.action", "/nowhere").replace("/getSmsMo.action", "/nowhere"));
		assertFalse(aisle.queryReport());
		assertFalse(aisle.queryReply());
		assertEquals(asList(), reports());
		assertEquals(asList(), replies());
	}

	@Test
	public void fengChuangStoresACodeMissingFromItsTable() throws Exception {
		// answering("0") gives a URL that answers "0". With no text for that code, describe holds
		// the raw "0" and the results get 27.
		assertFalse(aisle(new FengChuangAisle(), FENGCHUANG.replace("STUB/sendSMS.action", answering("0"))).sendSinglePackage(task("你好"), MOBILES));
		assertEquals(under("42", 27), idRows());
		assertEquals(asList("1 0 2"), packages());
	}

	@Test
	public void fengChuangRecordsState21WhenTheServerAnswersOtherThan200() throws Exception {
		assertFalse(aisle(new FengChuangAisle(), FENGCHUANG.replace("/sendSMS.action", "/nowhere")).sendSinglePackage(task("你好"), MOBILES));
		// A non-200 answer records 21 for each number and stores no package.
		assertEquals(under("42", 21), idRows());
		assertEquals(asList(), packages());
	}

	@Test
	public void maiDaoSend() throws Exception {
		assertTrue(aisle(new MaiDaoAisle(), MAIDAO).sendSinglePackage(task("你好"), MOBILES));
		assertEquals(under(lastIds(1).get(0), 99), idRows());
		assertEquals(asList("0  2"), packages());
	}

	@Test
	public void maiDaoRefusesAWrongAccount() throws Exception {
		assertFalse(aisle(new MaiDaoAisle(), MAIDAO.replace("YOUR_SN", "OTHER_SN")).sendSinglePackage(task("你好"), MOBILES));
		// Here MaiDao stores 21 rather than 27, with its message in describe.
		assertEquals(under("42", 21), idRows());
		assertEquals(asList("1 帐号/密码不正确 2"), packages());
	}

	@Test
	public void maiDaoMainPullsReportsThroughTheProxy() throws Exception {
		aisle(new MaiDaoAisle(), MAIDAO).sendSinglePackage(task("你好"), MOBILES);
		// main with no arguments uses its default URLs, reaching the server through the proxy
		// settings, and pulls the reports for the earlier send.
		MaiDaoAisle.main(new String[0]);
		assertEquals(asList(M1 + " 100", M2 + " 100"), results());
	}

	@Test
	public void futureWirelessSend() throws Exception {
		assertTrue(aisle(new FutureWirelessAisle(), FUTUREWIRELESS).sendSinglePackage(task("你好"), MOBILES));
		List<String> ids = lastIds(2);
		// FutureWireless ids are the issued ids zero-padded to 20 digits, one per number; for
		// example, 7 becomes 00000000000000000007.
		assertEquals(under(String.format("%020d", Long.parseLong(ids.get(0))), String.format("%020d", Long.parseLong(ids.get(1))), 99), idRows());
		assertEquals(asList("0 发送成功 2"), packages());
	}

	@Test
	public void futureWirelessRefusesAWrongCustomerCode() throws Exception {
		assertFalse(aisle(new FutureWirelessAisle(), FUTUREWIRELESS.replace("YOUR_CUST_CODE", "OTHER")).sendSinglePackage(task("你好"), MOBILES));
		assertEquals(under("42", 27), idRows());
		// A wrong customer code leaves describe empty and stores 27.
		assertEquals(asList("1  2"), packages());
	}

	@Test
	public void futureWirelessStoresEveryNumberWhenACodeIsMissingFromItsTable() throws Exception {
		// A success header comes first, then one mobile:id:code line per number. Code 0 gives 99.
		// Code 99 is absent from the aisle's table, so it gives 27 and marks the package state 1
		// with describe "99", even though the send returns true.
		String re = "SUCCESS:submitted\r\n" + M1 + ":59000000000000000001:0\r\n" + M2 + ":59000000000000000002:99\r\n";
		assertTrue(aisle(new FutureWirelessAisle(), FUTUREWIRELESS.replace("'STUB/'", "'" + answering(re) + "'")).sendSinglePackage(task("你好"), MOBILES));
		assertEquals(asList("59000000000000000001 " + M1 + " 99", "59000000000000000002 " + M2 + " 27"), idRows());
		assertEquals(asList("1 99 2"), packages());
	}

	@Test
	public void futureWirelessSendSmsThroughTheProxy() throws Exception {
		new FutureWirelessAisle().sendSms(M1 + "," + M2, "你好");
		// Takes the last two records the server logged, one per number.
		List<String> received = SmsVendorStub.received.subList(SmsVendorStub.received.size() - 2, SmsVendorStub.received.size());
		assertTrue(received.get(0).startsWith("futurewireless ") && received.get(0).endsWith(" [" + M1 + "] 你好"));
		assertTrue(received.get(1).endsWith(" [" + M2 + "] 你好"));
	}

	@Test
	public void juXinSend() throws Exception {
		assertTrue(aisle(new JuXinAisle(), JUXIN).sendSinglePackage(task("你好"), MOBILES));
		List<String> ids = lastIds(2);
		// JuXin ids are the issued ids in lowercase hex; for example, 255 becomes ff.
		assertEquals(under(Long.toHexString(Long.parseLong(ids.get(0))), Long.toHexString(Long.parseLong(ids.get(1))), 99), idRows());
		assertEquals(asList("0 全部成功，全部号码和内容提交成功。 2"), packages());
	}

	@Test
	public void juXinRefusesAWrongUser() throws Exception {
		assertFalse(aisle(new JuXinAisle(), JUXIN.replace("YOUR_USERNAME", "OTHER")).sendSinglePackage(task("你好"), MOBILES));
		assertEquals(under("42", 27), idRows());
		// A wrong user stores 27 with the vendor's message in describe.
		assertEquals(asList("1 非法用户，提交的授权Key非法，无此用户。 2"), packages());
	}

	@Test
	public void qxxtSend() throws Exception {
		assertTrue(aisle(new QxxtAisle(), QXXT).sendSinglePackage(task("你好"), MOBILES));
		assertEquals(under(lastIds(1).get(0), 99), idRows());
		assertEquals(asList("0  2"), packages());
	}

	@Test
	public void qxxtRefusesAnEmptyText() throws Exception {
		assertFalse(aisle(new QxxtAisle(), QXXT).sendSinglePackage(task(""), MOBILES));
		// Qxxt stores 21 for an empty text, where FengChuang stores 27.
		assertEquals(under("42", 21), idRows());
		assertEquals(asList("1 参数不足或参数内容为空 2"), packages());
	}

	@Test
	public void qxxtMainPullsReportsThroughTheProxy() throws Exception {
		// The send here uses null params; main then pulls the reports, and both results reach 100.
		aisle(new QxxtAisle(), null).sendSinglePackage(task("你好"), MOBILES);
		QxxtAisle.main(new String[0]);
		assertEquals(asList(M1 + " 100", M2 + " 100"), results());
	}

	@Test
	public void qxxtQueryReply() throws Exception {
		NetUtil.post(STUB + "/mo", map("vendor", "qxxt", "mobile", M1, "text", "好的"));
		NetUtil.post(STUB + "/mo", map("vendor", "qxxt", "mobile", M2, "text", "退订"));
		assertTrue(aisle(new QxxtAisle(), QXXT).queryReply());
		assertEquals(asList(M1 + " 好的 2 7", M2 + " 退订 2 7"), replies());
	}
}
