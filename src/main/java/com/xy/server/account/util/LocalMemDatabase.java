package com.xy.server.account.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 本地内存数据库，定期保存数据的内存数据库。
 */
public class LocalMemDatabase extends Thread implements MemDatabase {
	private static Logger log = Logger.getLogger(LocalMemDatabase.class);

	protected File dbFile;
	protected long lastSaveTime;

	protected Map<String, String> keyValues;
	protected Map<String, Long> keyExpires;

	/**
	 * 构造器。
	 * @param f 数据存储文件
	 */
	public LocalMemDatabase(File f) {
		super("LocalMemDatabase");
		this.dbFile = f;
		this.lastSaveTime = System.currentTimeMillis();
		
		this.keyValues = new HashMap<String, String>();
		this.keyExpires = new HashMap<String, Long>();

		// Load finishes before the saver thread starts, so that thread never sees a half-filled
		// map.
		read();

		this.start();
	}

	/**
	 * 读取文件。
	 */
	protected synchronized void read() {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(dbFile), "UTF-8"));
			// A trailing key line with no value line after it is dropped.
			while (true) {
				String keyLine = br.readLine();
				if (keyLine == null)
					break;
				String valueLine = br.readLine();
				if (valueLine == null)
					break;

				// Each entry spans two lines: a key line "[expireMillis]escapedKey" and an escaped
				// value line. The expiry holds only digits, so the first ']' ends it. An expiry of
				// 0 means the key never expires.
				int pos = keyLine.indexOf(']');
				long expireTime = Long.parseLong(keyLine.substring(1, pos));
				String key = parseEscapedString(keyLine.substring(pos + 1));
				String value = parseEscapedString(valueLine);

				keyValues.put(key, value);
				if (expireTime != 0) {
					keyExpires.put(key, expireTime);
				}
			}
		} catch (Exception e) {
			// A missing file or a malformed line ends loading here. Entries read before that point
			// are kept, and the database starts with them.
			log.error(e, e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e1) {
				}
			}
		}
	}

	/**
	 * 将数据保存到文件中。
	 * Writes a file beside it first and puts that in its place only once it is written whole, so
	 * a failed save leaves the previous file as it was.
	 */
	protected synchronized void save() {
		PrintWriter pw = null;
		File tmpFile = new File(dbFile.getPath() + ".tmp");
		try {
			pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(tmpFile), "UTF-8"));
			boolean firstKey = true;
			for (String key : keyValues.keySet()) {
				String value = keyValues.get(key);
				Long expireTime = keyExpires.get(key);
				String keyLine = expireTime == null ? "[0]" + escapeString(key) : "[" + expireTime + "]"
						+ escapeString(key);
				String valueLine = escapeString(value);

				// The separator is written before every entry except the first, so the file has no
				// trailing newline. read() pairs lines in the same way.
				if (!firstKey)
					pw.println();
				pw.println(keyLine);
				pw.print(valueLine);

				firstKey = false;
			}
			pw.flush();
			pw.close();
			// PrintWriter keeps write errors (a full disk) to itself until asked
			if (pw.checkError())
				throw new IOException("writing " + tmpFile + " failed");
			Files.move(tmpFile.toPath(), dbFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (pw != null) {
				try {
					pw.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 解析编码过的字符串。
	 * @param str 编码过的字符串
	 * @return 还原后的字符串
	 */
	protected static String parseEscapedString(String str) {
		StringBuilder buf = new StringBuilder();
		char[] data = str.toCharArray();
		for (int i = 0; i < data.length; i++) {
			char ch = data[i];
			// A lone backslash at the end is kept as is. For any other escape the next character
			// is taken literally, so "\\\\" decodes to a single backslash.
			if (ch != '\\' || i >= data.length - 1) {
				buf.append(ch);
			} else {
				switch (data[i + 1]) {
				case 'r':
					buf.append('\r');
					break;
				case 'n':
					buf.append('\n');
					break;
				default:
					buf.append(data[i + 1]);
					break;
				}
				++i;
			}
		}
		return buf.toString();
	}

	/**
	 * 编码字符串，将特殊字符进行转义。
	 * @param str 被编码的字符串
	 * @return 编码后的字符串
	 */
	public static String escapeString(String str) {
		StringBuffer buf = new StringBuffer();

		// Only backslash, CR and LF are escaped, so every encoded key and value fits on one line,
		// which the two-line file format relies on.
		for (int i = 0; i < str.length(); ++i) {
			switch (str.charAt(i)) {
			case '\\':
				buf.append("\\\\");
				break;
			case '\r':
				buf.append("\\r");
				break;
			case '\n':
				buf.append("\\n");
				break;
			default:
				buf.append(str.charAt(i));
				break;
			}
		}
		return buf.toString();
	}

	/**
	 * 根据指定条件查询key列表。
	 * 慎用，大内存环境下需要遍历内存，性能较低。
	 * @param keyPrefix key查询前缀
	 */
	public synchronized Set<String> keys(String keyPrefix) {
		Set<String> ret = new HashSet<String>();
		Iterator<String> itor = keyValues.keySet().iterator();
		while (itor.hasNext()) {
			String key = itor.next();
			if (key.startsWith(keyPrefix)) {
				ret.add(key);
			}
		}
		return ret;
	}

	/**
	 * 写入字符串KEY值。
	 * @param key 键值
	 * @param value 字符串类型值
	 */
	public synchronized void set(String key, String value) {
		keyValues.put(key, value);
		// as in Redis, a new value drops the key's expiry
		keyExpires.remove(key);
	}

	/**
	 * 读取字符串KEY值。
	 * @param key 键值
	 * @return 字符串类型值
	 */
	public synchronized String get(String key) {
		return keyValues.get(key);
	}

	/**
	 * 写入Map KEY值。
	 * @param hkey 键值
	 * @param key map类型键值
	 * @param value 字符串类型值
	 */
	public synchronized void hset(String hkey, String key, String value) {
		String tableContent = get(hkey);
		JsonObject map;
		if (tableContent == null) {
			map = new JsonObject();
		} else {
			// The stored value must be JSON object text. hset on a key holding a plain string
			// fails to parse.
			map = new JsonParser().parse(tableContent).getAsJsonObject();
		}
		map.addProperty(key, value);
		keyValues.put(hkey, map.toString());
	}

	/**
	 * 读取Map KEY值。
	 * @param hkey 键值
	 * @param key map类型键值
	 * @return map类型键值
	 */
	public synchronized String hget(String hkey, String key) {
		String tableContent = get(hkey);
		if (tableContent == null) {
			return null;
		}
		JsonObject map = new JsonParser().parse(tableContent).getAsJsonObject();
		return JsonUtil.getString(map,key, null);
	}

	/**
	 * 读取指定Map KEY的键值。
	 * @param hkey 键值
	 * @return map的键值
	 */
	public synchronized Set<String> hkeys(String hkey) {
		String tableContent = get(hkey);
		if (tableContent == null) {
			return new HashSet<String>();
		}
		JsonObject map = new JsonParser().parse(tableContent).getAsJsonObject();
		return map.keySet();
	}

	/**
	 * 删除Map中指定key的键值对。
	 * @param hkey 键值
	 * @param key map类型键值
	 */
	public synchronized void hdel(String hkey, String key) {
		String tableContent = get(hkey);
		if (tableContent != null) {
			JsonObject map = new JsonParser().parse(tableContent).getAsJsonObject();
			map.remove(key);
			keyValues.put(hkey, map.toString());
		}
	}

	/**
	 * 对key值进行自增操作。
	 * @param key 键值
	 * @param value 增加值
	 * @return 自增后的值
	 */
	public synchronized Long incrBy(String key, long value) {
		String oldValue = keyValues.get(key);
		if (oldValue == null) {
			// A missing key counts as 0, so incrBy("k", 5) returns 5. A value that is not a number
			// makes Long.parseLong throw.
			keyValues.put(key, String.valueOf(value));
			return new Long(value);
		}
		long oldV = Long.parseLong(oldValue);
		keyValues.put(key, String.valueOf(oldV + value));
		return new Long(oldV + value);
	}

	/**
	 * 定义key的过期时间。
	 * @param key 键值
	 * @param seconds 过期时间，以秒为单位
	 */
	public synchronized void expire(String key, int seconds) {
		// The expiry is stored as absolute epoch milliseconds. Multiplying by 1000L keeps it in
		// long, so 3,000,000 seconds does not overflow int.
		keyExpires.put(key, System.currentTimeMillis() + seconds * 1000L);
	}

	/**
	 * 立即删除一个键值。
	 * @param key 键值
	 */
	public synchronized void delete(String key) {
		keyValues.remove(key);
		keyExpires.remove(key);
	}

	/**
	 * 停止数据库。
	 */
	public synchronized void shutdown() {
		// This writes the file once and stops the background thread.
		save();
		interrupt();
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(1 * 60 * 1000);
			} catch (Exception e) {
				// interrupted by shutdown
				return;
			}

			synchronized (this) {
				// The save interval grows by one minute per full 10000 keys. For example, 25000
				// keys gives 60s + 2*60s = 180s. The check runs once a minute, so saves are never
				// closer than that.
				long interval = 60 * 1000;
				if (keyValues.size() > 10000)
					interval += 60 * 1000L * (keyValues.size() / 10000);
				if (System.currentTimeMillis() - lastSaveTime > interval) {
					save();
					lastSaveTime = System.currentTimeMillis();
				}
			}

			// Expired keys are removed only in this pass, once a minute. Until then, get can still
			// return them.
			synchronized (this) {
				long now = System.currentTimeMillis();
				Iterator<String> itor = keyExpires.keySet().iterator();
				while (itor.hasNext()) {
					String key = itor.next();
					if (keyExpires.get(key) < now) {
						keyValues.remove(key);
						itor.remove();
					}
				}
			}
		}
	}
}
