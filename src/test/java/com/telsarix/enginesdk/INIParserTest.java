package com.telsarix.enginesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Properties;

public class INIParserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	private HashMap<String, Properties> parse(String text, int limit) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return new INIParser().parse(file.getPath(), limit);
	}
	
	@Test
	public void readsSectionsAndKeysUpToTheByteLimit() throws Exception {
		String body = "; comment\n[LATEST_ENGINE_VERSION]\nversion = 100,101,102\n\n# note\n[MIN_SDK_INT]\r\n21=100\r\n23=120\n";
		HashMap<String, Properties> data = parse(body + "[SIG]\n\u0001\u0002", body.length());
		
		assertEquals(2, data.size());
		assertEquals("100,101,102", data.get("LATEST_ENGINE_VERSION").getProperty("version"));
		assertEquals("120", data.get("MIN_SDK_INT").getProperty("23"));
		assertEquals(2, data.get("MIN_SDK_INT").size());
	}
	
	@Test
	public void badFormatGivesNull() throws Exception {
		assertNull(parse("version=1\n[A]\n", 100));
		assertNull(parse("[A]\nno equals sign\n", 100));
		assertNull(parse("[A\nkey=1\n", 100));
		assertNull(parse("[A]\n=1\n", 100));
	}
}
