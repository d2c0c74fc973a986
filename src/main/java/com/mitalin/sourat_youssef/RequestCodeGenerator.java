package com.mitalin.sourat_youssef;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new PendingIntent request code on each call.
 */
final class RequestCodeGenerator
{
	private static final AtomicInteger lastCode = new AtomicInteger();

	private RequestCodeGenerator()
	{
	}

	static int next()
	{
		return lastCode.incrementAndGet();
	}
}
