package com.tellelio.core.log;

import com.tellelio.core.context.BlogicContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the platform's log text builder: the format with each #name replaced by the data
 * field's value.
 */
public class IfpActionLoggerParser {

	private static final Pattern FIELD = Pattern.compile("#([A-Za-z0-9_]+)");

	public static String parser(BlogicContext context, String logFormat) {
		if (logFormat == null) {
			return "";
		}
		Matcher matcher = FIELD.matcher(logFormat);
		StringBuffer text = new StringBuffer();
		while (matcher.find()) {
			String value = context.getDataMap().getElementValue(matcher.group(1));
			matcher.appendReplacement(text, Matcher.quoteReplacement(String.valueOf(value)));
		}
		matcher.appendTail(text);
		return text.toString();
	}
}
