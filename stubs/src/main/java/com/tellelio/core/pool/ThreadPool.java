package com.tellelio.core.pool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the platform's thread pool (bean "threadPool"): a fixed number of threads.
 */
public class ThreadPool implements IThreadPool {

	private final ExecutorService executor;

	public ThreadPool(int threads) {
		executor = Executors.newFixedThreadPool(threads);
	}

	public void execute(Runnable task) {
		executor.execute(task);
	}

	public void destroy() {
		executor.shutdown();
	}
}
