package com.tellelio.core.monitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's monitor manager (bean "monitorManager"): the logics running now, by
 * monitor id.
 */
public class MonitorManager {

	private final Map<String, Monitor> monitors = new ConcurrentHashMap<String, Monitor>();

	public void put(Monitor monitor) {
		monitors.put(monitor.getMonitorId(), monitor);
	}

	public void remove(Monitor monitor) {
		monitors.remove(monitor.getMonitorId());
	}
}
