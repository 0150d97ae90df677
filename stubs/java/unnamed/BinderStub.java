package unnamed;

import android.os.Parcel;

/**
 * Stand-in for the Landi EPT SDK's listener base (a device SDK that no registry serves): a listener for one
 * event code of a device, called by RemoteEventBinder with the payload of each event.
 */
public abstract class BinderStub {
    public String deviceName;

    public abstract int getEventCode();

    public abstract void onEvent(Parcel data);

    public void onCancel() {
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void unregister() {
    }

    public void release() {
        unregister();
        deviceName = null;
    }
}
