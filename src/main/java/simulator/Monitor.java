package simulator;

/**
 * A plain mutual-exclusion lock that keeps two threads apart. It is not re-entrant: a thread that
 * holds it and locks it again waits, and any thread may unlock it.
 */
public class Monitor
{
    private boolean locked = false;

    public synchronized void lock()
    {
        while (locked)
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
            }
        }
        locked = true;
    }

    public synchronized void unlock()
    {
        locked = false;
        notify();
    }
}
