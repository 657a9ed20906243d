package com.tellelio.core.base;

/**
 * Stand-in for the platform's holder of the current thread's base information; the host sets it
 * for every request.
 */
public class IFPBaseManager {

	private static final ThreadLocal<BaseInfo> BASE_INFO = new ThreadLocal<BaseInfo>();

	public static BaseInfo getBaseInfo() {
		return BASE_INFO.get();
	}

	/**
	 * Null clears the current thread's base information.
	 */
	public static void putBaseInfo(BaseInfo baseInfo) {
		if (baseInfo == null) {
			BASE_INFO.remove();
		} else {
			BASE_INFO.set(baseInfo);
		}
	}
}
