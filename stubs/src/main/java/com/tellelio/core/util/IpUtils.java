package com.tellelio.core.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in for the platform's address helper.
 */
public class IpUtils {

	/**
	 * This host's address; the loopback address when it cannot be resolved.
	 */
	public static String getHostAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return "127.0.0.1";
		}
	}
}
