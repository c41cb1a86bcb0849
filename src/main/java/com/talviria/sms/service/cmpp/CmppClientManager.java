/*
 * Keeps one socket to the gateway per instance and drives the CMPP 2.0 exchange over it.
 * sendMessage connects on first use, builds a submit body, writes it through send and write, then
 * blocks in read until the matching response arrives. Every packet carries a 12-byte header of
 * total length, command id and sequence id. Calls through sendMessage are serialized, and an
 * IOException closes the socket so the next send logs in again.
 */
package com.talviria.sms.service.cmpp;

import com.talviria.sms.addons.aisle.BaseAisle;
import com.talviria.sms.service.data.SmsSendResult;
import com.talviria.sms.service.data.SmsTaskData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * CMPP2.0 客户端：连接短信网关(ISMG)，以 CMPP_CONNECT 登录后用 CMPP_SUBMIT 提交短信，保存网关返回的提交结果
 */
public class CmppClientManager {
	private static Logger logger = Logger.getLogger(CmppClientManager.class);
	static final int CMPP_CONNECT = 0x00000001;
	static final int CMPP_SUBMIT = 0x00000004;
	static final int CMPP_ACTIVE_TEST = 0x00000008;
	/**
	 * Response command ids are the request ids with the top bit set.
	 */
	static final int CMPP_CONNECT_RESP = 0x80000001;
	static final int CMPP_SUBMIT_RESP = 0x80000004;
	static final int CMPP_ACTIVE_TEST_RESP = 0x80000008;

	String ip;
	int port;
	String userName;
	String password;
	String serviceId;
	String linkId;
	String srcId;
	String msgSrc;

	Socket socket;
	DataInputStream in;
	DataOutputStream out;
	/**
	 * Incremented before each send and never reset, so sequence ids keep rising across reconnects.
	 */
	int sequenceId;

	/**
	 * Only stores the settings. No connection is opened until the first sendMessage.
	 */
	public static CmppClientManager getInstance(String id, String ip, int port, String userName, String password,
			String serviceId, String linkId, String srcId, String msgSrc) {
		CmppClientManager client = new CmppClientManager();
		client.ip = ip;
		client.port = port;
		client.userName = userName;
		client.password = password;
		client.serviceId = serviceId;
		client.linkId = linkId;
		client.srcId = srcId;
		client.msgSrc = msgSrc;
		return client;
	}

	/**
	 * 以一个 CMPP_SUBMIT 向这些号码发送任务的短信（UCS2），每个号码保存一条发送结果：id 为网关的 Msg_Id，Result 为 0 时状态 99，否则 27。
	 * 连接断开时抛出异常，下次发送重新连接
	 */
	public synchronized void sendMessage(Long aisleId, SmsTaskData smsTaskData, List<String> mobiles) throws Exception {
		try {
			if (socket == null) {
				connect();
			}
			// These are UCS2 bytes, two per character for common Chinese text, so "你好" gives 4
			// bytes.
			byte[] content = smsTaskData.getText().getBytes("UTF-16BE");
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			DataOutputStream body = new DataOutputStream(buf);
			body.writeLong(0); // Msg_Id
			body.writeByte(1); // Pk_total
			body.writeByte(1); // Pk_number
			body.writeByte(0); // Registered_Delivery
			body.writeByte(0); // Msg_level
			writeString(body, serviceId, 10);
			body.writeByte(0); // Fee_UserType
			writeString(body, "", 21); // Fee_terminal_Id
			body.writeByte(0); // TP_pId
			body.writeByte(0); // TP_udhi
			body.writeByte(8); // Msg_Fmt: UCS2
			writeString(body, msgSrc, 6);
			writeString(body, "01", 2); // FeeType: 免费
			writeString(body, linkId, 6); // FeeCode
			writeString(body, "", 17); // ValId_Time
			writeString(body, "", 17); // At_Time
			writeString(body, srcId, 21);
			// The destination count, and below it the message length, are single bytes, so only
			// their low 8 bits are written.
			body.writeByte(mobiles.size());
			for (String mobile : mobiles) {
				writeString(body, mobile, 21);
			}
			body.writeByte(content.length);
			body.write(content);
			body.write(new byte[8]); // Reserve
			// The response is matched on both the command id and the sequence number just used.
			int seq = send(CMPP_SUBMIT, buf.toByteArray());
			byte[] resp = read(CMPP_SUBMIT_RESP, seq);
			DataInputStream r = new DataInputStream(new ByteArrayInputStream(resp));
			// Msg_Id is read as an unsigned 64-bit value, and the same id is stored for every
			// number in this submit.
			String msgId = Long.toUnsignedString(r.readLong());
			int result = r.readUnsignedByte();
			logger.info("CMPP_SUBMIT " + mobiles + " Msg_Id=" + msgId + " Result=" + result);
			List<SmsSendResult> list = new ArrayList<SmsSendResult>();
			for (String mobile : mobiles) {
				SmsSendResult smsSendResult = new SmsSendResult(msgId);
				smsSendResult.setTaskId(smsTaskData.getTaskId().toString());
				smsSendResult.setMobile(mobile);
				smsSendResult.setAisleId(aisleId);
				smsSendResult.setState(result == 0 ? 99 : 27);
				list.add(smsSendResult);
			}
			BaseAisle.saveSendResult(list);
		} catch (IOException e) {
			close();
			throw e;
		}
	}

	/**
	 * 连接网关并以 CMPP_CONNECT 登录，Status 不为 0 时抛出异常
	 */
	void connect() throws Exception {
		socket = new Socket(ip, port);
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(socket.getOutputStream());
		// For example 0315142530. The same digits go into the MD5 source and, parsed as an int,
		// into the Timestamp field, where the leading zero is lost.
		String timestamp = new SimpleDateFormat("MMddHHmmss").format(new Date());
		ByteArrayOutputStream auth = new ByteArrayOutputStream();
		auth.write(userName.getBytes(StandardCharsets.US_ASCII));
		// AuthenticatorSource is the account, nine zero bytes, the password and the timestamp,
		// hashed with MD5 below.
		auth.write(new byte[9]);
		auth.write(password.getBytes(StandardCharsets.US_ASCII));
		auth.write(timestamp.getBytes(StandardCharsets.US_ASCII));
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream body = new DataOutputStream(buf);
		writeString(body, userName, 6);
		body.write(MessageDigest.getInstance("MD5").digest(auth.toByteArray()));
		body.writeByte(0x20);
		body.writeInt(Integer.parseInt(timestamp));
		// The first body byte of CMPP_CONNECT_RESP is Status. A non-zero value throws, and
		// sendMessage's handler then closes the socket.
		int status = read(CMPP_CONNECT_RESP, send(CMPP_CONNECT, buf.toByteArray()))[0];
		if (status != 0) {
			throw new IOException("CMPP_CONNECT refused by " + ip + ":" + port + ", Status " + status);
		}
		logger.info("CMPP_CONNECT " + ip + ":" + port + " as " + userName);
	}

	int send(int commandId, byte[] body) throws IOException {
		int seq = ++sequenceId;
		write(commandId, seq, body);
		return seq;
	}

	void write(int commandId, int seq, byte[] body) throws IOException {
		// Total length counts the 12 header bytes, so a 5-byte body gives 17.
		out.writeInt(12 + body.length);
		out.writeInt(commandId);
		out.writeInt(seq);
		out.write(body);
		out.flush();
	}

	/**
	 * 读到所等的应答为止，其间收到的 CMPP_ACTIVE_TEST 即时应答
	 */
	byte[] read(int commandId, int seq) throws IOException {
		while (true) {
			int length = in.readInt();
			int command = in.readInt();
			int sequence = in.readInt();
			// Every body is read in full even when it is skipped, which keeps the stream aligned
			// on headers. Packets other than the awaited response and ACTIVE_TEST are dropped.
			byte[] body = new byte[length - 12];
			in.readFully(body);
			if (command == CMPP_ACTIVE_TEST) {
				// The test packet is answered with the sender's sequence id and a one-byte body.
				write(CMPP_ACTIVE_TEST_RESP, sequence, new byte[1]);
			} else if (command == commandId && sequence == seq) {
				return body;
			}
		}
	}

	void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Cleared even if close failed, so sendMessage always reconnects next time.
		socket = null;
	}

	static void writeString(DataOutputStream out, String value, int size) throws IOException {
		byte[] b = new byte[size];
		byte[] v = value.getBytes(StandardCharsets.US_ASCII);
		// Writes a fixed-width ASCII field: shorter values are zero-padded and longer ones cut.
		// For example, "01" fills 2 bytes exactly and "" gives all zeros.
		System.arraycopy(v, 0, b, 0, Math.min(v.length, size));
		out.write(b);
	}
}
