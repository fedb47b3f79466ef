package com.zalrilio.tb.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The plug-in's one logger, reached through getInstance(). */
public class LoggerUtils {

	private static final LoggerUtils INSTANCE = new LoggerUtils();

	private final Logger logger = Logger.getLogger("com.zalrilio.tb");

	private LoggerUtils() {}

	public static LoggerUtils getInstance() {
		return INSTANCE;
	}

	public void log(Level level, String message) {
		logger.log(level, message);
	}

	public void log(Level level, String message, Throwable error) {
		logger.log(level, message, error);
	}
}
