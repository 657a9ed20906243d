package com.tellelio.core.pool;

/**
 * Stand-in for the platform's thread pool: runs a task on a pool thread.
 */
public interface IThreadPool {

	void execute(Runnable task);
}
