package unnamed;

/**
 * Stand-in for the Landi EPT SDK's session callback (a device SDK that no registry serves): told when the
 * device service is bound and when each of its calls into RemoteEventBinder starts and ends.
 */
public interface SessionControl {
    void onServerBound();

    void onCallStart(int pid);

    void onCallEnd();
}
