package com.telsarix.enginesdk;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Properties;

/**
 * Reads "[SECTION]" lines followed by "key=value" lines; blank lines and lines starting with ';'
 * or '#' are skipped.
 */
public class INIParser {
	/**
	 * Parses at most byteLimit bytes of the file. Returns null on a bad format: a key outside any
	 * section, an empty name, or a line that is neither a section nor a key.
	 */
	public HashMap<String, Properties> parse(String path, int byteLimit) throws IOException {
		byte[] data = new byte[byteLimit];
		int length = 0;
		InputStream in = new FileInputStream(path);
		try {
			int read;
			while ((length < byteLimit) && ((read = in.read(data, length, byteLimit - length)) > 0)) {
				length += read;
			}
		}
		finally {
			SDKUtils.close(in);
		}
		
		HashMap<String, Properties> sections = new HashMap<String, Properties>();
		Properties current = null;
		for (String line : new String(data, 0, length, StandardCharsets.UTF_8).split("\r?\n")) {
			line = line.trim();
			if ((line.length() == 0) || line.startsWith(";") || line.startsWith("#")) {
				continue;
			}
			
			if (line.startsWith("[")) {
				String name = (line.length() < 2) ? "" : line.substring(1, line.length() - 1).trim();
				if ((line.endsWith("]") == false) || (name.length() == 0)) {
					return null;
				}
				current = sections.get(name);
				if (current == null) {
					current = new Properties();
					sections.put(name, current);
				}
				continue;
			}
			
			int equals = line.indexOf('=');
			if ((current == null) || (equals <= 0)) {
				return null;
			}
			current.setProperty(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
		}
		
		return sections;
	}
}
