package unnamed;

/**
 * Work that MyService holds while it runs: start() on every start request, shutdown() when the
 * service is destroyed.
 */
public interface ServiceWorker {
    /**
     * This may be called many times while the service runs, so implementations must tolerate
     * repeated calls.
     */
    void start();

    void shutdown();
}
