/*
 * Command-line entry point: parses options into an APKShellConfig, sets the poll timeout and log
 * level, runs one doShell, then logs elapsed seconds and exits with 0 on success or -1 on failure.
 * Exceptions are printed and count as failure.
 */
package com.baidu.apkprotect;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class WebClientMain {

	private static Options options = new Options();

	static {
		options.addOption("h", false, "Help!!");
		options.addOption("url", true, "Server address");
		options.addOption("username", true, "User name");
		options.addOption("password", true, "password");
		options.addOption("i", true, "Input APK file");
		options.addOption("o", true, "Output APK file");
		options.addOption("t", true, "Timeout in seconds");
		options.addOption("d", false, "Enable verbose log");
	}

	public static void main(String[] args) {
		boolean result = false;
		long start_time = 0;
		long end_time = 0;
		long total_time_in_second = 0;
		APKShellConfig config = null;
		try {
			start_time = System.currentTimeMillis();
			BasicParser parser = new BasicParser();
			CommandLine cl = parser.parse(options, args);
			if (cl.hasOption('h')) {
				usage();
				System.exit(-2);
			} else if (args.length < 10) {
				Log.error("Invalid parameters:%d", args.length);
				usage();
				System.exit(-1);
			}

			config = new APKShellConfig();

			// getOptionValue
			config.SERVER_URL = cl.getOptionValue("url");
			config.USERNAME = cl.getOptionValue("username");
			config.PASSWORD = cl.getOptionValue("password");
			config.INPUT_APK_PATH = cl.getOptionValue("i");
			config.OUTPUT_APK_PATH = cl.getOptionValue("o");


			// Overrides the static TIMEOUT_SECOND; a non-numeric value throws
			// NumberFormatException, caught below as a failed run.
			if (cl.hasOption('t')) {
				APKShellConfig.TIMEOUT_SECOND = Integer.parseInt(cl
						.getOptionValue("t"));
			}
			// Without -d, debug lines are hidden because the level is raised to INFO.
			if (cl.hasOption('d')) {
				Log.setLogLevel(Log.LOG_LEVE_DEBUG);
			} else {
				Log.setLogLevel(Log.LOG_LEVE_INFO);
			}
			Log.info(APKShellConfig.VERSION);
			APKShellWebClient client = new APKShellWebClient();
			result = client.doShell(config);

		} catch (ParseException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		end_time = System.currentTimeMillis();
		// Integer division truncates, e.g. 2999 ms reports 2 s.
		total_time_in_second = ((end_time - start_time) / 1000);

		// config is read only when result is true, which requires it to have been built.
		if (result) {
			Log.info("Saved APK[%d]:%s", config.OUTPUT_APK_SIZE,
					config.OUTPUT_APK_PATH);
			Log.info(String.format("%s finished:Success(%ds)",
					APKShellConfig.VERSION, total_time_in_second));
			System.exit(0);
		} else {
			Log.info(String.format("%s finished:Failed(%ds)",
					APKShellConfig.VERSION, total_time_in_second));
			System.exit(-1);
		}
	}

	/**
	 * Prints help for every registered option and then exits the process itself with -1.
	 */
	private static void usage() {
		HelpFormatter help = new HelpFormatter();
		help.printHelp(
				"-url server -username name -password password -i input-apk -o output-apk",
				options);
		System.exit(-1);
	}

}
