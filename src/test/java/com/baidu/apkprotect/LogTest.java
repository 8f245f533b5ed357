/*
 * Captures standard output while switching Log levels and checks that debug lines appear only at
 * the debug level, each with level, thread, file and line prefixes.
 */
package com.baidu.apkprotect;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LogTest {

	@Test
	public void debugPrintsOnlyAtDebugLevel() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			Log.setLogLevel(Log.LOG_LEVE_INFO);
			Log.debug("hidden %d", 1);
			Log.info("shown %d", 2);
			Log.setLogLevel(Log.LOG_LEVE_DEBUG);
			Log.debug("verbose %d", 3);
		} finally {
			System.setOut(out);
		}
		String[] lines = buffer.toString().split("\n");
		String thread = Thread.currentThread().getName();
		// Exactly two lines must appear, so a printed "hidden 1" fails the test; the pattern
		// expects " INFO" padded to the five-character width of DEBUG.
		assertTrue(buffer.toString(), lines.length == 2
				&& lines[0].matches(" INFO:\\[" + thread + "\\]\\[LogTest.java:\\d+:\\]shown 2")
				&& lines[1].matches("DEBUG:\\[" + thread + "\\]\\[LogTest.java:\\d+:\\]verbose 3"));
	}
}
