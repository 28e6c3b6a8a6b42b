package com.xy.server.account.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * Objects to and from one line of text: Java serialization in Base64, as the account server
 * answers the billing server. An empty line stands for null.
 */
public class Const {

	public static String objectToString(Serializable obj) throws IOException {
		// Null gives "", which stringToObject reads back as null.
		if (obj == null)
			return "";
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(obj);
		// Closing flushes the stream's block buffer, without which bos could miss the tail.
		oos.close();
		// Base64 output is ASCII with no line break, so the object fits one answer line.
		return new String(Base64.encode(bos.toByteArray()), StandardCharsets.US_ASCII);
	}

	public static Object stringToObject(String str) throws IOException, ClassNotFoundException {
		// Blank text, a bare newline included, stands for null.
		if (str == null || str.trim().length() == 0)
			return null;
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(str)));
		try {
			return ois.readObject();
		} finally {
			ois.close();
		}
	}
}
