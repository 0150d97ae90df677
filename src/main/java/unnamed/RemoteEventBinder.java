/*
 * Receives Binder transactions and fans them out to BinderStub listeners registered per event
 * code. Three transaction codes are handled directly. Every other transaction carries an event
 * code as its first int, and the rest of its payload is copied into a fresh Parcel for each
 * listener of that code. Listener lists live in a SparseArray guarded by its own monitor, and
 * dispatch holds the same lock, so registration changes wait until a dispatch completes. An
 * optional SessionControl callback is told when each dispatched call starts and ends.
 */
package unnamed;

import android.content.Context;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.SparseArray;

import com.landicorp.android.eptapi.dependence.UpdateInfo;
import com.landicorp.android.eptapi.service.MasterController;

import java.util.LinkedList;
import java.util.List;

public class RemoteEventBinder extends Binder
{
    public static final Logger2 log = Logger2.getLoggerFor(RemoteEventBinder.class);
    public SparseArray<LinkedList<BinderStub>> listeners = new SparseArray<>();// 监听者列表，以EventCode为key
    public SessionControl callback = null;

    public void setCallback(SessionControl callback) {
        this.callback = callback;
    }

    /**
     * Equal listeners are kept once per event code; a new code gets a fresh list.
     */
    public void addListener(BinderStub listener)
    {
        synchronized (listeners) {
            LinkedList<BinderStub> l = listeners.get(listener.getEventCode());
            if (l == null) {
                l = new LinkedList<>();
                listeners.put(listener.getEventCode(), l);
                l.add(listener);
            } else if (!l.contains(listener)) {
                l.add(listener);
            }
        }
    }

    /**
     * unregister is called whenever a list exists for the listener's code, even if the listener
     * was not in it. An emptied list is dropped so the code no longer appears.
     */
    public void removeListener(BinderStub listener) { synchronized (listeners) {
        LinkedList<BinderStub> l = listeners.get(listener.getEventCode());
        if (l != null) {
            l.remove(listener);
            listener.unregister();
            if (l.isEmpty()) {
                listeners.remove(listener.getEventCode());
            }
        }
    } }
    
    public void removeListenersFor(int eventCode) { synchronized (listeners) {
        LinkedList<BinderStub> l = listeners.get(eventCode);
        listeners.remove(eventCode);
        if (l != null) {
            for (BinderStub listener : l)
                listener.unregister();
        }
    } }
    
    /**
     * unregisterAll and clearListeners both empty the registry; the first calls unregister on each
     * listener, the second calls release.
     */
    public void unregisterAll()
    {
        synchronized (listeners) {
            int s = listeners.size();
            for (int i = 0; i < s; i++) {
                for (BinderStub l : listeners.valueAt(i)) {
                    if (l != null) {
                        l.unregister();
                    }
                }
            }
            listeners.clear();
        }
    }

    public void clearListeners() {
        synchronized (listeners) {
            int s = listeners.size();
            for (int i = 0; i < s; i++) {
                for (BinderStub l : listeners.valueAt(i)) if (l != null) l.release();
            }
            listeners.clear();
        }
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        log.trace("onTransact | code :0x"+ Integer.toHexString(code));

        // Code 256 is special only while a callback is set. Without one it falls through to the
        // event path below, and its first int is read as an event code.
        if (code == 256 && callback != null) {
            callback.onServerBound();
            return super.onTransact(code, data, reply, flags);
        }
        if (code == 257) {
            dispatchPackageMessage(data);
            return super.onTransact(code, data, reply, flags);
        }
        if (code == 10004) {
            handleUpdateResult(data);
            return super.onTransact(code, data, reply, flags);
        }

        boolean handled = false;
        int callingPid = Binder.getCallingPid();
        log.debug("------------------RECEIVED-----------["+code+"] callingPid="+callingPid);
        try {
            if (callback != null) callback.onCallStart(callingPid);
            synchronized (listeners) {
                // Reading the event code moves the data position, so each copy below starts just
                // after it and the listener reads only the payload.
                int eventCode = data.readInt();
                log.debug("eventCode [0x"+Integer.toHexString(eventCode)+"]");
                List<BinderStub> binderStubs = listeners.get(eventCode);
                if (binderStubs != null && !binderStubs.isEmpty()) {
                    log.debug("------------------LISTENER IS OK--------------");
                    for (BinderStub listener : binderStubs) {
                        if (listener != null) {
                            // Each listener gets its own Parcel with its position reset to 0, so
                            // one listener's reads do not move another's.
                            Parcel p = Parcel.obtain();
                            p.appendFrom(
                                    data,
                                    data.dataPosition(),
                                    data.dataSize() - data.dataPosition()
                            );
                            p.setDataPosition(0);// data goes to beginning!
                            listener.onEvent(p);
                        }
                    }
                    log.debug("------------------LISTENER done--------------");
                } else {
                    log.debug("------------------LISTENER IS null--------------");
                }
                handled = super.onTransact(code, data, reply, flags);
            }
        } finally {
            // onCallEnd runs even when a listener throws, matching the onCallStart above.
            if (callback != null) callback.onCallEnd();
        }

        return handled;
    }

    public final void dispatchPackageMessage(Parcel data) {
        String msg = data.readString();
        PackageMessageHandler.getInstance().handle(msg);
    }

    /**
     * Reads a package name, then a result int. Results for other packages are ignored. A result of
     * 0 re-checks updates and restores NORMAL mode only if no updates remain; any other value sets
     * UNSATISFIED.
     */
    public final void handleUpdateResult(Parcel data) {
        String pkgName = data.readString();
        Context context = MasterController.getInstance().getContext();
        if (!context.getPackageName().equals(pkgName)) {
            return;
        }
        int ret = data.readInt();
        if (ret == 0) {
            UpdateManager.getInstance().checkUpdates();
            List<UpdateInfo> urlUpdateList = UpdateManager.getInstance().getUpdateList();
            if (urlUpdateList == null || urlUpdateList.isEmpty()) {
                MasterController.getInstance().setRunMode(MasterController.RunMode.NORMAL);
            } else {
                log.info("update success, but running environment is still unsatisfied");
            }
        } else {
            log.warn("update systemsoft fail or be refused");
            MasterController.getInstance().setRunMode(MasterController.RunMode.UNSATISFIED);
        }
    }
}
