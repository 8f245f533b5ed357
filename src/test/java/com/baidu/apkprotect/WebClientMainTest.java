/*
 * Runs WebClientMain as a child JVM against the ProtectServer process that startServer launches
 * once for the whole class, and checks each run's exit status and merged output for the success,
 * refused login, failed pack, polling limit and usage paths. The server process and its URL live
 * in static fields shared by every test, and each test builds its own small zip input in a
 * temporary folder.
 */
package com.baidu.apkprotect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs WebClientMain in a child JVM, as the program starts, against the stand-in server in stubs/
 * started as the README starts it. Its pack jobs take 7 seconds.
 */
public class WebClientMainTest {
	private static final String JAVA = System.getProperty("java.home") + "/bin/java";
	private static Process server;
	private static String url;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system choose a free port; the trailing "7" is how many seconds a pack
		// job keeps reporting itself as still packing.
		server = new ProcessBuilder(JAVA, "stubs/ProtectServer.java", "0", "demo", "secret", "7")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		url = line.substring(line.indexOf("http://"));
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Test
	public void protectsAnAPK() throws Exception {
		File input = apk("AndroidManifest.xml");
		File output = new File(folder.getRoot(), "protected.apk");
		String log = run(0, "-url", url, "-username", "demo", "-password", "secret", "-i",
				input.getPath(), "-o", output.getPath(), "-d");
		// The server returns the uploaded file unchanged, so the saved output must match the input
		// byte for byte.
		assertArrayEquals(Files.readAllBytes(input.toPath()), Files.readAllBytes(output.toPath()));
		assertTrue(log, log.contains("Saved APK[" + input.length() + "]:" + output.getPath()));
		assertTrue(log, log.contains("finished:Success"));
		assertTrue(log, log.contains("DEBUG:"));
	}

	@Test
	public void refusedLoginFailsBeforePolling() throws Exception {
		// With a wrong password the server sets no session cookie, and the log must show neither
		// the upload call nor a download-URL request.
		String log = run(255, "-url", url, "-username", "demo", "-password", "wrong", "-i",
				apk("AndroidManifest.xml").getPath(), "-o", folder.getRoot() + "/out.apk");
		assertTrue(log, log.contains("finished:Failed"));
		assertFalse(log, log.contains("doUploadAPK"));
		assertFalse(log, log.contains("doGetDownloadAPKUrl"));
		assertFalse(log, log.contains("DEBUG:"));
	}

	@Test
	public void failedPackStopsPollingAtOnce() throws Exception {
		long start = System.currentTimeMillis();
		// An archive holding only classes.dex has no AndroidManifest.xml, so the server reports
		// the job as failed once the pack time passes, and the client must give up within a
		// minute.
		String log = run(255, "-url", url, "-username", "demo", "-password", "secret", "-i",
				apk("classes.dex").getPath(), "-o", folder.getRoot() + "/out.apk");
		assertTrue(log, log.contains("PACK Failed:not an APK"));
		assertTrue(log, System.currentTimeMillis() - start < 60000);
	}

	@Test
	public void pollingBudgetEndsTheRun() throws Exception {
		String log = run(255, "-url", url, "-username", "demo", "-password", "secret", "-i",
				apk("AndroidManifest.xml").getPath(), "-o", folder.getRoot() + "/out.apk", "-t", "5");
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// exact number of occurrences.
		assertEquals(log, 1, log.split("doGetDownloadAPKUrl", -1).length - 1);
		assertTrue(log, log.contains("finished:Failed"));
	}

	@Test
	public void helpAndMissingArgumentsPrintUsage() throws Exception {
		assertTrue(run(255, "-h").startsWith("usage: -url server -username name"));
		String log = run(255, "-url", url, "-d");
		assertTrue(log, log.contains("Invalid parameters:3"));
		assertTrue(log, log.indexOf("Invalid parameters:3") < log.indexOf("usage: -url server"));
	}

	private File apk(String entry) throws Exception {
		File file = folder.newFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write("<manifest/>".getBytes());
		}
		return file;
	}

	/**
	 * Output is read to the end before waitFor, so the child never blocks on a full pipe; stderr
	 * is merged into the same stream.
	 */
	private static String run(int exitStatus, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(JAVA, "-cp",
				System.getProperty("java.class.path"), WebClientMain.class.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String log = new String(process.getInputStream().readAllBytes());
		assertEquals(log, exitStatus, process.waitFor());
		return log;
	}
}
