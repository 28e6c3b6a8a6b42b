package com.xy.server.account;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Account name validator: length limits, allowed characters, reserved names and forbidden words.
 * <ul>
 * <li>invalidNameFile: UTF-8 text, one reserved name per line; the name must not equal one.</li>
 * <li>keywordFile: {@code <keywords><keyword>word</keyword>...</keywords>}; the name must not contain one.</li>
 * </ul>
 * A missing file means an empty list. Printable ASCII other than space is always allowed,
 * CJK (Han) characters only if allowChinese, other letters and digits only if allowForeign.
 * Checks run in this order: null, characters, length, reserved names, keywords.
 */
public class StringValidator implements IStringValidator {

	protected int minLimit;

	protected int maxLimit;

	protected boolean allowChinese;

	protected boolean allowForeign;

	protected boolean ignoreCase;

	protected Set<String> invalidNames = new HashSet<String>();

	protected List<String> keywords = new ArrayList<String>();

	public StringValidator(int minLimit, int maxLimit, boolean allowChinese, File invalidNameFile,
			File keywordFile, boolean allowForeign, boolean ignoreCase) throws IOException, DocumentException {
		this.minLimit = minLimit;
		this.maxLimit = maxLimit;
		this.allowChinese = allowChinese;
		this.allowForeign = allowForeign;
		this.ignoreCase = ignoreCase;
		if (invalidNameFile.exists()) {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(invalidNameFile), "UTF-8"));
			try {
				String line;
				while ((line = br.readLine()) != null) {
					if (line.trim().length() > 0) {
						// Names are stored folded, the same way valid() folds its input, so the
						// lookup ignores case only when ignoreCase is set.
						invalidNames.add(fold(line.trim()));
					}
				}
			} finally {
				br.close();
			}
		}
		if (keywordFile.exists()) {
			// Only keyword elements directly under the root element are read.
			for (Object o : new SAXReader().read(keywordFile).getRootElement().elements("keyword")) {
				String word = ((Element) o).getTextTrim();
				// Empty words are skipped, because every name contains the empty string and would
				// be rejected.
				if (word.length() > 0) {
					keywords.add(fold(word));
				}
			}
		}
	}

	private String fold(String s) {
		return ignoreCase ? s.toLowerCase() : s;
	}

	public int valid(String value) {
		if (value == null) {
			return NULL;
		}
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			boolean ok;
			// This allows 0x21 to 0x7e, so space, control characters and DEL are rejected.
			if (ch < 0x80) {
				ok = ch > 0x20 && ch < 0x7f;
			} else if (Character.UnicodeScript.of(ch) == Character.UnicodeScript.HAN) {
				ok = allowChinese;
			} else {
				ok = allowForeign && Character.isLetterOrDigit(ch);
			}
			if (!ok) {
				return ILLEGAL_CHAR;
			}
		}
		// Length counts UTF-16 chars, and the character check comes first, so a name that is too
		// long but has a bad character reports ILLEGAL_CHAR.
		if (value.length() < minLimit) {
			return MIN_LIMIT;
		}
		if (value.length() > maxLimit) {
			return MAX_LIMIT;
		}
		String s = fold(value);
		// A reserved name must match the whole value. Keywords below match anywhere inside it.
		if (invalidNames.contains(s)) {
			return ERROR_PATTERN;
		}
		for (String word : keywords) {
			if (s.contains(word)) {
				return ERROR_PATTERN;
			}
		}
		return OK;
	}
}
