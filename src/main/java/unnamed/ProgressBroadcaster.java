/*
 * Fans each progress report out to every registered listener; the cast is sound because
 * addListener accepts only ProgressListener instances.
 */
package unnamed;

import java.util.EventListener;

import org.apache.commons.net.util.ListenerList;

public class ProgressBroadcaster implements ProgressListener
{
    public final ListenerList listeners = new ListenerList();

    @Override
    public void onProgress(long total, int chunk, long size)
    {
        for (EventListener listener : listeners)
        {
            ((ProgressListener)listener).onProgress(total, chunk, size);
        }
    }

    public void addListener(ProgressListener listener)
    {
        listeners.addListener(listener);
    }
}
