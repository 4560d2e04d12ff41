/*
 * Gate that await blocks on until signal sets the flag and wakes waiters; a second signal goes to
 * Errors.failEmpty, an interrupt to Errors.rethrow.
 */
package zalsaTix.bytecodes;

public final class Latch
{
	private volatile boolean signaled = false;

	public synchronized void signal()
	{
		if (signaled)
		{
			Errors.failEmpty();
		}
		else
		{
			synchronized (this)
			{
				signaled = true;
				this.notifyAll();
			}
		}
	}

	public void await()
	{
		if (!signaled)
		{
			synchronized (this)
			{
				try
				{
					while (!signaled)
					{
						this.wait();
					}

				}
				catch (InterruptedException ex)
				{
					Errors.rethrow(ex);
				}
			}
		}
	}

}
