/*
 * Routes scan results from the master controller to a ScanListener. The constructor registers a
 * ScanCallbackStub, whose onEvent unregisters itself on its first event and reads a type from the
 * parcel. It then either decodes the bytes as text in a detected charset or reports the type as a
 * status. Bytes that cannot be decoded go to onRawResult, which reaches only listeners that also
 * implement RawScanListener. release removes a controller from the shared static map while holding
 * the map's monitor, then clears its listener.
 */
package unnamed;

import android.os.Parcel;

import com.landicorp.android.eptapi.service.MasterController;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class ScanController {
    public static Map<String, ScanController> instances = new HashMap<>();
    public ScanListener listener;
    public String key;

    public ScanController() {
        // The stub's inner-class reference back to this controller links callbacks to the listener.
        MasterController.getInstance().registerListener(key, new ScanCallbackStub());
    }

    public void unregister() {
        // Only clears the listener; events that still arrive are dropped by the null checks in the
        // stub.
        this.setOnScanListener(null);
    }

    public void setOnScanListener(ScanListener listener) {
        this.listener = listener;
    }

    public static void release(String key) {
        synchronized (instances) {
            if (instances.containsKey(key)) {
                ScanController sc = instances.remove(key);
                if (sc != null) {
                    sc.unregister();
                }
            }

        }
    }

    public interface ScanListener {
        void onResult(String result);

        void onCancel();

        void onStatus(int status);
    }

    public interface RawScanListener {
        void onRawResult(byte[] data);
    }

    public class ScanCallbackStub extends BinderStub {
        @Override
        public final void onEvent(Parcel data) {
            // Unregistering before handling makes each stub one-shot: it handles a single event
            // per registration.
            MasterController.getInstance().unregisterListener(ScanController.this.key, this);
            int type = data.readInt();
            // Type 0 carries a byte array; any other value is forwarded as a status, so type 3
            // becomes onStatus(3).
            if (type == 0) {
                byte[] b = data.createByteArray();
                String enc = CharsetDetector.detectCharset(b);
                // An undetected charset, or one Java cannot decode, falls back to delivering the
                // raw bytes.
                if (enc == null) {
                    this.onRawResult(b);
                } else {
                    try {
                        this.onResult(new String(b, enc));
                    } catch (UnsupportedEncodingException e) {
                        this.onRawResult(b);
                    }
                }
            } else {
                this.onStatus(type);
            }

        }

        public void onResult(String result) {
            if (ScanController.this.listener != null) {
                ScanController.this.listener.onResult(result);
            }

        }

        public void onRawResult(byte[] data) {
            // Raw bytes reach the listener only when it also implements RawScanListener; otherwise
            // they are dropped.
            if (ScanController.this.listener != null && ScanController.this.listener instanceof RawScanListener) {
                ((RawScanListener) ScanController.this.listener).onRawResult(data);
            }

        }

        @Override
        public void onCancel() {
            if (ScanController.this.listener != null) {
                ScanController.this.listener.onCancel();
            }

        }

        public void onStatus(int status) {
            if (ScanController.this.listener != null) {
                ScanController.this.listener.onStatus(status);
            }

        }

        @Override
        public final int getEventCode() {
            return 1281;
        }
    }
}
