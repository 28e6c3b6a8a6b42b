package com.xy.server.account;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The game servers allowed to log in, read once from a properties file of serverID=password lines.
 */
public class SourceManager {

	private final Map<String, Source> sources = new HashMap<String, Source>();

	public SourceManager(File file) {
		Properties props = new Properties();
		try {
			InputStreamReader in = new InputStreamReader(new FileInputStream(file), "UTF-8");
			try {
				props.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// The error is unchecked, so an unreadable or missing file stops construction without
			// a throws clause.
			throw new RuntimeException("cannot read " + file, e);
		}
		for (String id : props.stringPropertyNames()) {
			// Properties keeps trailing spaces in values, so they are trimmed here. With a
			// duplicate id, the later line's password is used.
			sources.put(id, new Source(id, props.getProperty(id).trim()));
		}
	}

	/** @return null when the server is unknown */
	public Source getSource(String serverID) {
		return sources.get(serverID);
	}
}
