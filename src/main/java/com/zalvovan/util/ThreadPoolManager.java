/*
 * Provides one process-wide thread pool with 8 core threads, up to 32 threads, a 20-second idle
 * timeout for the extra threads, and a 128-slot queue. getThreadPool hands out the executor, first
 * replacing it with a new one on the same queue if the old one has fully terminated.
 */
package com.zalvovan.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 쓰레드 풀을 관리하는 클래스
 *
 */
public class ThreadPoolManager {
	private ThreadPoolExecutor executor = null;
	private ArrayBlockingQueue<Runnable> workQueue = null;

    static private class InstanceHolder {
        final static ThreadPoolManager instance = new ThreadPoolManager();
    }

    static public ThreadPoolManager getInstance(){
        // The holder class is loaded only on the first getInstance call, so JVM class
        // initialization creates the instance lazily and exactly once.
        return InstanceHolder.instance;
    }

    public ThreadPoolExecutor getThreadPool() {
		ThreadPoolExecutor object = executor;
		
		if(executor.isTerminated()) {
			executor = null;
			// The pool adds threads beyond 8 only when the 128-slot queue is full. With 32 threads
			// busy and the queue full, execute's default policy throws RejectedExecutionException.
			executor = new ThreadPoolExecutor(8, 32, 20, TimeUnit.SECONDS, workQueue);
			object = executor;
		}
		
		return object;
	}

	static private class ThreadPoolManagerHolder {
		final static ThreadPoolManager instance = new ThreadPoolManager();
    }

	private ThreadPoolManager(){
		workQueue = new ArrayBlockingQueue<Runnable>(128);
		executor = new ThreadPoolExecutor(8, 32, 20, TimeUnit.SECONDS, workQueue);
    }
}
