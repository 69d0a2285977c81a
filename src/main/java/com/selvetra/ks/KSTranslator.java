/*
 * Turns result codes into Korean or English messages, using tables of alternating code and text.
 */
package com.selvetra.ks;

import java.util.HashMap;

public class KSTranslator {
	public static final KSTranslator KOREAN = new KSTranslator("오류", new String[] {
			"-1001", "인증서 암호가 올바르지 않습니다",
			"-1501", "암호는 10자 이상이어야 합니다",
			"-1502", "암호에 영문자가 없습니다",
			"-1503", "암호에 숫자가 없습니다",
			"-1504", "암호에 특수문자가 없습니다",
			"-1505", "암호에 쓸 수 없는 문자가 있습니다",
			"-1506", "같은 문자가 반복됩니다",
			"-1507", "두 문자가 반복됩니다",
			"-1508", "세 문자가 반복됩니다",
			"-1509", "연속된 문자가 있습니다" });
	public static final KSTranslator ENGLISH = new KSTranslator("error", new String[] {
			"-1001", "wrong certificate password",
			"-1501", "the password must have at least 10 characters",
			"-1502", "the password has no letter",
			"-1503", "the password has no digit",
			"-1504", "the password has no symbol",
			"-1505", "the password has a character that is not allowed",
			"-1506", "a character repeats",
			"-1507", "a pair of characters repeats",
			"-1508", "a group of three characters repeats",
			"-1509", "the password has a sequence of characters" });

	private final String prefix;
	private final HashMap<Integer, String> messages = new HashMap<Integer, String>();

	private KSTranslator(String prefix, String[] table) {
		this.prefix = prefix;
		// Entries alternate code and text, so i steps by 2 and each code string is parsed as an
		// Integer key.
		for (int i = 0; i < table.length; i += 2) {
			messages.put(Integer.valueOf(table[i]), table[i + 1]);
		}
	}

	String message(int code) {
		String text = messages.get(code);
		// Unknown codes still get the prefix and number: ENGLISH gives "error -1001: wrong
		// certificate password" for -1001 and just "error -3001" for -3001.
		return prefix + " " + code + (text == null ? "" : ": " + text);
	}
}
