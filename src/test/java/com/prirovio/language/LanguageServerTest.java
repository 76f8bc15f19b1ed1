package com.prirovio.language;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanguageServerTest {

	@Test
	void answersEachLineAndKeepsGoingAfterErrors(@TempDir Path dir) throws Exception {
		LanguageServer.appDataDir = dir.resolve("appdata").toString();
		String project = dir.toString().replace("\\", "\\\\");
		String input = "{\"id\":1,\"method\":\"project/addLibraries\",\"params\":{\"project\":\"" + project
				+ "\",\"libraries\":[\"vue.2.x\"]}}\n"
				+ "{\"id\":2,\"method\":\"nothing/here\"}\n"
				+ "not json\n"
				+ "{\"id\":3,\"method\":\"project/addLibraries\",\"params\":{\"project\":\"" + project
				+ "\",\"libraries\":[\"vue.2.x\",\"jquery\"]}}\n"
				+ "{\"id\":4,\"method\":\"project/libraries\",\"params\":{\"project\":\"" + project + "\"}}\n";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		LanguageServer.run(new BufferedReader(new StringReader(input)), new PrintStream(out, true, "UTF-8"));

		String[] lines = out.toString("UTF-8").split("\n");
		assertEquals(5, lines.length);
		assertEquals("{\"id\":2,\"error\":\"unknown method nothing/here\"}", lines[1]);
		assertEquals(true, lines[2].startsWith("{\"error\":"), lines[2]);
		assertEquals(true, lines[4].matches("\\{\"id\":4,\"result\":\\[\"(vue.2.x\",\"jquery|jquery\",\"vue.2.x)\"\\]\\}"),
				lines[4]);
	}
}
