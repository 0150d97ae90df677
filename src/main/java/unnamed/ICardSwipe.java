package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface that SwipeCardService hands to the apps that bind it.
 */
public interface ICardSwipe extends IInterface {

    /**
     * No descriptor is attached here; asBinder returns the stub itself.
     */
    abstract class Stub extends Binder implements ICardSwipe {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
