/*
 * Prints leveled log lines to standard output, each prefixed with the level name, thread name and
 * the caller's file and line; messages below the level set by setLogLevel are dropped.
 */
package com.baidu.apkprotect;

public class Log {
	public static int LOG_LEVE_DEBUG = 0;
	public static int LOG_LEVE_INFO = 1;
	public static int LOG_LEVE_WARN = 2;
	public static int LOG_LEVE_ERROR = 3;

	private static int mLogLevel = LOG_LEVE_DEBUG;

	/**
	 * Indexed by level, so levels must stay 0 to 3; the padding keeps every name five characters
	 * wide.
	 */
	private final static String[] mLogStringArray = { "DEBUG", " INFO",
			" WARN", "ERROR" };

	public static void setLogLevel(int log_level) {
		mLogLevel = log_level;
	}

	public static void debug(String format, Object... args) {
		if (mLogLevel <= LOG_LEVE_DEBUG) {
			printLog(LOG_LEVE_DEBUG, buildLog(LOG_LEVE_DEBUG, format, args));
		}
	}

	public static void info(String format, Object... args) {
		if (mLogLevel <= LOG_LEVE_INFO) {
			printLog(LOG_LEVE_INFO, buildLog(LOG_LEVE_INFO, format, args));
		}
	}

	public static void warn(String format, Object... args) {
		if (mLogLevel <= LOG_LEVE_WARN) {
			printLog(LOG_LEVE_WARN, buildLog(LOG_LEVE_WARN, format, args));
		}
	}

	public static void error(String format, Object... args) {
		if (mLogLevel <= LOG_LEVE_ERROR) {
			printLog(LOG_LEVE_ERROR, buildLog(LOG_LEVE_ERROR, format, args));
		}
	}

	private static String buildLog(int level, String format, Object... args) {
		// Index 3 skips getStackTrace, buildLog and the public level method, landing on the code
		// that called Log; reaching buildLog by another route would report the wrong line.
		StackTraceElement stack = Thread.currentThread().getStackTrace()[3];
		String threadName = Thread.currentThread().getName();
		String fileName = stack.getFileName();
		int lineNo = stack.getLineNumber();
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("%s:[%s][%s:%d:]", mLogStringArray[level],
				threadName, fileName, lineNo));
		sb.append(String.format(format, args));
		return sb.toString();
	}

	private static void printLog(int level, String log) {
		System.out.println(log);
	}
}
