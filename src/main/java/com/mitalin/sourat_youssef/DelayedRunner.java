package com.mitalin.sourat_youssef;

import android.os.Handler;

/**
 * Runs a task again and again, {@link #delay} ms apart, while {@link #running} is set.
 */
final class DelayedRunner
{
	final Handler handler = new Handler();
	final Runnable runnable;
	long delay = 500;
	boolean running;

	DelayedRunner(final Runnable task)
	{
		runnable = new Runnable()
		{
			@Override
			public void run()
			{
				task.run();
				if (running)
					handler.postDelayed(this, delay);
			}
		};
	}
}
