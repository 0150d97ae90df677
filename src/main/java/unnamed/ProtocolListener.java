/*
 * Callbacks that receive a ProtocolCommandEvent when a command is sent or received.
 */
package unnamed;

import java.util.EventListener;

import org.apache.commons.net.ProtocolCommandEvent;

public interface ProtocolListener
        extends EventListener {
    public abstract void onCommandSent(ProtocolCommandEvent event);

    public abstract void onCommandReceived(ProtocolCommandEvent event);
}
