/*
 * Static state shared by the service: two counters, plus two executors that each have one thread
 * and an unbounded queue. Ad requests and ad checks therefore run strictly one at a time, in the
 * order they were submitted.
 */
package com.j150713;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * service 的请求线程池与失败计数
 */
public class ServiceHelp {
	public static int countReceiveAdFail = 0;
	public static int countCheckAdFail = 0;
	public static ThreadPoolExecutor mRequestAdPool = new ThreadPoolExecutor(1, 1, 0L,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	public static ThreadPoolExecutor mCheckAdInfoPool = new ThreadPoolExecutor(1, 1, 0L,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
}
