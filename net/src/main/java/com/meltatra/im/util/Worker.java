package com.meltatra.im.util;

import java.util.LinkedList;

/**
 * A pool of worker threads that run queued Runnables in their order of arrival.
 */
public class Worker
{
	/**
	 * Tasks waiting to run, oldest first; every access holds this list's monitor.
	 */
	private final LinkedList _queue = new LinkedList();

	/**
	 * start the threads (at least one); they are daemons, so they never keep the program alive
	 */
	public Worker(int threads)
	{
		if (threads < 1)
		{
			threads = 1;
		}
		for (int i = 0; i < threads; i++)
		{
			Thread t = new Thread(new Runnable()
			{
				public void run()
				{
					work();
				}
			}, "Worker-" + i);
			t.setDaemon(true);
			t.start();
		}
	}

	/** queue a task for the next free thread */
	public void addRunnable(Runnable r)
	{
		if (r == null)
		{
			return;
		}
		synchronized (_queue)
		{
			_queue.addLast(r);
			// One task needs only one worker, so notify wakes a single waiting thread.
			_queue.notify();
		}
	}

	private void work()
	{
		while (true)
		{
			Runnable r;
			synchronized (_queue)
			{
				// Checked again after waking, since another worker may have taken the task first.
				while (_queue.isEmpty())
				{
					try
					{
						_queue.wait();
					}
					catch (InterruptedException e)
					{
						// An interrupt ends this thread, and tasks still queued stay in the list.
						return;
					}
				}
				r = (Runnable) _queue.removeFirst();
			}
			// a failing task must not end the thread
			try
			{
				// Runs outside the lock so the other threads can take tasks meanwhile.
				r.run();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}
}
