/*
 * Starts a CMPP gateway from CmppGatewayStub once for the class, with account 901234 and password
 * secret, and clears stored rows before each test. Each test sends through Cmpp2Aisle and checks
 * the sms_send_result and sms_send_package rows it leaves.
 */
package com.talviria.sms.addons.aisle;

import static com.talviria.sms.addons.aisle.Rows.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.CmppGatewayStub;

/** Cmpp2Aisle through CmppClientManager against the gateway stand-in. */
public class Cmpp2AisleTest {
	static final List<String> MOBILES = asList("13800000001", "13800000002");
	static ServerSocket gateway;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getLocalPort when
		// the params are built.
		gateway = CmppGatewayStub.start(0, "901234", "secret");
	}

	@AfterClass
	public static void stop() throws Exception {
		gateway.close();
	}

	@Before
	public void clear() throws Exception {
		Rows.clear();
	}

	/**
	 * Only the password varies, so a test can make the gateway refuse the login.
	 */
	static Cmpp2Aisle aisle(String password) {
		return Rows.aisle(new Cmpp2Aisle(), "{servicerIp:'127.0.0.1',servicerPort:" + gateway.getLocalPort() + ",user:'901234',password:'" + password
				+ "',spid:'MJS0019905',billingCode:'000000',joinupCode:'1065800',servicerCode:'901234'}");
	}

	static List<String> states() throws Exception {
		return rows("SELECT mobile, state, task_id, aisle_id FROM sms_send_result ORDER BY mobile");
	}

	@Test
	public void sendStoresAResultANumberAndAPackage() throws Exception {
		assertTrue(aisle("secret").sendSinglePackage(task("你好"), MOBILES));
		// Each row reads mobile, state, task id and aisle id; 99 means the gateway accepted the
		// submit.
		assertEquals(asList("13800000001 99 42 7", "13800000002 99 42 7"), states());
		assertEquals(2, rows("SELECT DISTINCT id FROM sms_send_result").size());
		// The package row holds state 0, the text, both numbers joined by a comma and a count of
		// 2.
		assertEquals(asList("0 42 7 你好 13800000001,13800000002 2"), rows("SELECT state, task_id, aisle_id, content, phone_all, phone_num FROM sms_send_package"));
	}

	@Test
	public void aWrongPasswordSendsAndStoresNothing() throws Exception {
		assertFalse(aisle("wrong").sendSinglePackage(task("你好"), MOBILES));
		assertEquals(Collections.emptyList(), rows("SELECT * FROM sms_send_result"));
		assertEquals(Collections.emptyList(), rows("SELECT * FROM sms_send_package"));
	}

	@Test
	public void aContentOver140BytesIsRefusedByTheGatewayAt27() throws Exception {
		// 71 copies of one Chinese character make 142 UCS2 bytes, over the 140 the gateway
		// accepts. Both numbers therefore get 27, while the send still reports true.
		assertTrue(aisle("secret").sendSinglePackage(task(String.join("", Collections.nCopies(71, "长"))), MOBILES));
		assertEquals(asList("13800000001 27 42 7", "13800000002 27 42 7"), states());
	}
}
