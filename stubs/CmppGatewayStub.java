/*
 * Stand-in for an operator's CMPP 2.0 gateway (ISMG), so that Cmpp2Aisle sends on this machine.
 * Not the operator's code: written from the packet layouts in shared/cmpp2.md. JDK only.
 * Start: java stubs/CmppGatewayStub.java 7890 SP_LOGIN SP_SECRET   (port, login, password)
 * Answers CMPP_CONNECT (Status 3 when the authenticator does not match its account), CMPP_SUBMIT
 * (a fresh Msg_Id; Result 6 over 140 bytes of content; Result 9 before a login), CMPP_ACTIVE_TEST
 * and CMPP_TERMINATE, and prints each accepted message: its numbers and its decoded text.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class CmppGatewayStub {
	static final AtomicLong msgIds = new AtomicLong(System.currentTimeMillis());

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("CmppGatewayStub on 127.0.0.1:" + args[0]);
		Thread.currentThread().join();
	}

	public static ServerSocket start(int port, String login, String password) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					new Thread(() -> serve(s, login, password)).start();
				} catch (IOException e) {
					// closed
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
		return server;
	}

	static void serve(Socket socket, String login, String password) {
		boolean loggedIn = false;
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			// Only four commands get an answer, and no CMPP_DELIVER is ever sent, so no status
			// report reaches the client, unlike a real CMPP 2.0 gateway.
			while (true) {
				int length = in.readInt();
				int command = in.readInt();
				int seq = in.readInt();
				byte[] body = new byte[length - 12];
				in.readFully(body);
				if (command == 0x00000001) { // CMPP_CONNECT
					byte[] auth = Arrays.copyOfRange(body, 6, 22);
					String timestamp = String.format("%010d", Integer.toUnsignedLong(ByteBuffer.wrap(body).getInt(23)));
					byte[] expected = md5(login.getBytes(StandardCharsets.US_ASCII), new byte[9],
							password.getBytes(StandardCharsets.US_ASCII), timestamp.getBytes(StandardCharsets.US_ASCII));
					int status = Arrays.equals(auth, expected) ? 0 : 3;
					loggedIn = status == 0;
					ByteArrayOutputStream resp = new ByteArrayOutputStream();
					resp.write(status);
					resp.write(md5(new byte[] { (byte) status }, auth, password.getBytes(StandardCharsets.US_ASCII)));
					resp.write(0x20);
					send(out, 0x80000001, seq, resp.toByteArray());
					System.out.println("CMPP_CONNECT " + text(body, 0, 6) + " Status " + status);
				} else if (command == 0x00000004) { // CMPP_SUBMIT
					send(out, 0x80000004, seq, submit(body, loggedIn));
				} else if (command == 0x00000008) { // CMPP_ACTIVE_TEST
					send(out, 0x80000008, seq, new byte[1]);
				} else if (command == 0x00000002) { // CMPP_TERMINATE
					send(out, 0x80000002, seq, new byte[0]);
					return;
				}
			}
		} catch (Exception e) {
			// the client went away
		}
	}

	/** the CMPP_SUBMIT_RESP body: Msg_Id and Result */
	static byte[] submit(byte[] body, boolean loggedIn) throws IOException {
		int fmt = body[46];
		int count = body[116] & 0xff;
		List<String> mobiles = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			mobiles.add(text(body, 117 + 21 * i, 21));
		}
		int start = 117 + 21 * count + 1;
		// The Msg_Length byte at start - 1 is not read; the length is whatever lies before the
		// 8-byte Reserve, where a CMPP 2.0 gateway uses Msg_Length.
		int contentLength = body.length - 8 - start;
		int result = !loggedIn ? 9 : contentLength > 140 ? 6 : 0;
		// Msg_Id here is a counter started from the clock in milliseconds, where CMPP 2.0 packs
		// time, gateway code and sequence into its 64 bits.
		long msgId = result == 0 ? msgIds.incrementAndGet() : 0;
		if (result == 0) {
			Charset charset = fmt == 8 ? StandardCharsets.UTF_16BE : fmt == 15 ? Charset.forName("GBK") : StandardCharsets.US_ASCII;
			System.out.println("CMPP_SUBMIT " + msgId + " " + mobiles + " " + new String(body, start, contentLength, charset));
		}
		ByteArrayOutputStream resp = new ByteArrayOutputStream();
		new DataOutputStream(resp).writeLong(msgId);
		resp.write(result);
		return resp.toByteArray();
	}

	static void send(DataOutputStream out, int command, int seq, byte[] body) throws IOException {
		out.writeInt(12 + body.length);
		out.writeInt(command);
		out.writeInt(seq);
		out.write(body);
		out.flush();
	}

	static String text(byte[] body, int offset, int size) {
		return new String(body, offset, size, StandardCharsets.US_ASCII).replace("\0", "");
	}

	static byte[] md5(byte[]... parts) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		for (byte[] p : parts) {
			md.update(p);
		}
		return md.digest();
	}
}
