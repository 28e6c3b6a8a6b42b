package com.xy.server.account;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Holds the key=value pairs of one properties file (UTF-8).
 */
public class PropertyService {

	protected Properties properties = new Properties();

	/**
	 * @param ignoreMissing true: a missing file gives an empty set; false: it is an error
	 */
	public PropertyService(File file, boolean ignoreMissing) throws IOException {
		// A missing file is skipped only when ignoreMissing is set. Otherwise FileInputStream
		// throws.
		if (ignoreMissing && !file.exists()) {
			return;
		}
		InputStreamReader in = new InputStreamReader(new FileInputStream(file), "UTF-8");
		try {
			properties.load(in);
		} finally {
			// This runs in finally, so the file is closed even when load() fails on bad content.
			in.close();
		}
	}
}
