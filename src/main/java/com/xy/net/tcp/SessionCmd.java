package com.xy.net.tcp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One command of the TCP protocol: a byte buffer written and read in order.
 *
 * On the wire a command is an int (big-endian) giving the number of bytes that follow, then
 * those bytes. The bytes start with a type byte and an int that Async writes
 * (invoke: INVOKE, invoke id, serial; ok/fail/failMsg: type, serial; notify: NOTIFY, message id),
 * then the message fields in the order the message writes them.
 * An int and a long are big-endian, a boolean one byte (0 or 1), a String an int byte count
 * (-1 for null) followed by its UTF-8 bytes.
 */
public class SessionCmd {

	private byte[] buf;
	private int length;
	private int readPos;

	public SessionCmd() {
		// Starts with room for 64 bytes and grows on demand.
		buf = new byte[64];
	}

	/**
	 * Wraps the given array without copying it. Reading starts at 0 and length is the array
	 * length.
	 */
	public SessionCmd(byte[] data) {
		buf = data;
		length = data.length;
	}

	private void ensure(int n) {
		if (length + n > buf.length)
			buf = Arrays.copyOf(buf, Math.max(buf.length * 2, length + n));
	}

	public void writeByte(int b) {
		ensure(1);
		buf[length++] = (byte) b;
	}

	public byte readByte() {
		if (readPos >= length)
			throw new IllegalStateException("read past the end of the command");
		return buf[readPos++];
	}

	public void writeInt(int v) {
		// Writes the high byte first; writeByte keeps only the low 8 bits of each shift. For
		// example, 258 becomes 00 00 01 02.
		for (int shift = 24; shift >= 0; shift -= 8)
			writeByte(v >>> shift);
	}

	public int readInt() {
		int v = 0;
		for (int i = 0; i < 4; i++)
			v = (v << 8) | (readByte() & 0xff);
		return v;
	}

	public void writeLong(long v) {
		writeInt((int) (v >>> 32));
		writeInt((int) v);
	}

	public long readLong() {
		// The low half is masked so that a negative low int does not set the high 32 bits.
		return ((long) readInt() << 32) | (readInt() & 0xffffffffL);
	}

	public void writeBoolean(boolean v) {
		writeByte(v ? 1 : 0);
	}

	public boolean readBoolean() {
		// Any non-zero byte reads as true.
		return readByte() != 0;
	}

	public void writeString(String s) {
		if (s == null) {
			writeInt(-1);
			return;
		}
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		writeInt(b.length);
		ensure(b.length);
		System.arraycopy(b, 0, buf, length, b.length);
		length += b.length;
	}

	public String readString() {
		int n = readInt();
		// Any negative count reads as null, not only -1.
		if (n < 0)
			return null;
		if (readPos + n > length)
			throw new IllegalStateException("read past the end of the command");
		String s = new String(buf, readPos, n, StandardCharsets.UTF_8);
		readPos += n;
		return s;
	}

	public void writeTo(DataOutputStream out) throws IOException {
		// The length prefix counts only the command bytes, not itself.
		out.writeInt(length);
		out.write(buf, 0, length);
	}

	public static SessionCmd readFrom(DataInputStream in) throws IOException {
		// The length read here sizes the array. readFully blocks until that many bytes arrive, or
		// throws EOFException.
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		return new SessionCmd(data);
	}
}
