/*
 * Receives a message string and a running flag from its caller.
 */
package unnamed;

public interface PinPadListener {
    void showMessage(String message);

    void setRunning(boolean running);
}
