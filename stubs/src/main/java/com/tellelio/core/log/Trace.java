package com.tellelio.core.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the platform's trace log: a category (ACTION, INTERCEPTOR, FLOW, ...), a level
 * (0 debug, 1 info, 2 warn, 3 error), a message with {} placeholders and its arguments; a
 * Throwable as the last argument is logged with its stack trace.
 */
public class Trace {

	public static void log(String category, int level, String message, Object... args) {
		Logger logger = LoggerFactory.getLogger(category);
		if (level <= 0) {
			logger.debug(message, args);
		} else if (level == 1) {
			logger.info(message, args);
		} else if (level == 2) {
			logger.warn(message, args);
		} else {
			logger.error(message, args);
		}
	}

	public static void logDebug(String category, String message, Object... args) {
		log(category, 0, message, args);
	}

	public static void logInfo(String category, String message, Object... args) {
		log(category, 1, message, args);
	}

	public static void logError(String category, String message, Object... args) {
		log(category, 3, message, args);
	}
}
