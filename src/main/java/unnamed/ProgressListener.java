/*
 * Progress callback; ProgressBroadcaster forwards each onProgress call to its listeners.
 */
package unnamed;

import java.util.EventListener;

public interface ProgressListener extends EventListener
{
    void onProgress(long total, int chunk, long size);
}
