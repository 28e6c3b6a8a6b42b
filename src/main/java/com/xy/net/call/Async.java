package com.xy.net.call;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/**
 * Builds the commands of the call protocol. Each starts with a type byte:
 * invoke (INVOKE, invoke id, serial, message), ok (OK, serial[, message]),
 * fail (FAIL, serial, then what the caller writes), failMsg (FAIL_MSG, serial, then code and text),
 * notify (NOTIFY, message id, message).
 */
public class Async {

	/**
	 * The type byte is the first byte of every command and DefaultSessionCmdHandler switches on
	 * it, so both ends must use the same values.
	 */
	public static final byte INVOKE = 1;
	public static final byte OK = 2;
	public static final byte FAIL = 3;
	public static final byte FAIL_MSG = 4;
	public static final byte NOTIFY = 5;

	/** A call waiting for its serial: DefaultSession.call numbers and sends it. */
	public static class Invoker {
		public final int invokeId;
		public final IServerMessage message;

		Invoker(int invokeId, IServerMessage message) {
			this.invokeId = invokeId;
			this.message = message;
		}
	}

	public static Invoker invoker(IServerMessage msg) {
		return new Invoker(msg.getId(), msg);
	}

	/**
	 * The serial comes after the invoke id so that the answer (OK, FAIL or FAIL_MSG) can carry it
	 * back as its header int.
	 */
	public static SessionCmd invoke(int invokeId, int serial, IServerMessage msg) {
		SessionCmd cmd = header(INVOKE, invokeId);
		cmd.writeInt(serial);
		msg.writeTo(cmd);
		return cmd;
	}

	public static SessionCmd invokeOk(int serial) {
		return header(OK, serial);
	}

	public static SessionCmd invokeOk(int serial, IServerMessage msg) {
		SessionCmd cmd = header(OK, serial);
		msg.writeTo(cmd);
		return cmd;
	}

	public static SessionCmd invokeFail(int serial) {
		return header(FAIL, serial);
	}

	public static SessionCmd invokeFailMsg(int serial) {
		return header(FAIL_MSG, serial);
	}

	public static SessionCmd notify(IServerMessage msg) {
		SessionCmd cmd = header(NOTIFY, msg.getId());
		msg.writeTo(cmd);
		return cmd;
	}

	/**
	 * Every command starts with the same five bytes: the type, then one big-endian int whose
	 * meaning depends on the type.
	 */
	private static SessionCmd header(byte type, int value) {
		SessionCmd cmd = new SessionCmd();
		cmd.writeByte(type);
		cmd.writeInt(value);
		return cmd;
	}
}
