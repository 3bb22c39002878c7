/*
 * Builds the executor used for callbacks, with named daemon threads so that the pool never keeps
 * the JVM alive.
 */
package com.alibaba.ververica.connectors.ots.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.flink.shaded.guava30.com.google.common.util.concurrent.ThreadFactoryBuilder;

/**
 * utilities for building thread pools
 */
public class ThreadPoolUtil {

	public static ExecutorService createThreadPoolExecutor(int maxThreadCount) {
		ThreadFactory threadFactory = new ThreadFactoryBuilder()
			.setNameFormat("ots-callback-pool-%d").setDaemon(true).build();

		// Only one core thread runs until the 100-slot queue is full; extra threads up to
		// maxThreadCount start after that and exit after 60 seconds idle. With all threads busy
		// and the queue full, the default policy rejects new tasks.
		return new ThreadPoolExecutor(
			1,
			maxThreadCount,
			60L,
			TimeUnit.SECONDS,
			new ArrayBlockingQueue<>(100),
			threadFactory);
	}
}
