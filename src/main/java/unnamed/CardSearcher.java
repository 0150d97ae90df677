/*
 * Starts and cancels a card search on a named device through MasterController, one listener per
 * searcher. searchCard binds the listener to this searcher, gets an id for it from IdRegistry,
 * records the searcher in the shared instances map under its reader name, registers the listener
 * and sends request 1793 with a parcel holding the reader name. stopSearch and closeSession cancel
 * the request found through the stored id.
 */
package unnamed;

import android.os.Parcel;

import com.landicorp.android.eptapi.service.MasterController;

import java.util.HashMap;
import java.util.Map;

public class CardSearcher {
	/**
	 * Keyed by reader name, so a later searcher with the same name replaces the earlier entry;
	 * guarded by locking on the map itself.
	 */
	public static Map<String, CardSearcher> instances = new HashMap<String, CardSearcher>();
	public String deviceName;
	public int listenerId = 0;
	public String readerName;

	/**
	 * The caller owns the returned Parcel and must recycle it, as searchCard does.
	 */
	public final Parcel buildParcel() {
		Parcel p = Parcel.obtain();
		p.writeByteArray(CharsetDetector.toBytes(this.readerName));
		return p;
	}

	// Unregisters the listener currently bound to this searcher, if any
	public final synchronized boolean stopSearch() {
		// False when nothing is registered for listenerId, e.g. before any search has started.
		Integer requestId = IdRegistry.remove(this.listenerId);
		if (requestId == null) {
			return false;
		} else {
			MasterController.getInstance().cancelRequest(deviceName, requestId);
			return true;
		}
	}

	public synchronized void searchCard(CardSearchListener listener) {
		if (listener == null) {
			return;
		} else {
			Integer id = IdRegistry.lookup(this.listenerId);
			// An active search for this searcher makes the call a no-op.
			if (id != null) {
				return;
			} else {
				synchronized (listener) {
					// Checked under the listener's lock, so two searchers cannot claim the same
					// listener at once.
					if (listener.isListening()) {
						throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
					} else {
						listener.setDevice(this);
						listener.setBusy(true);
						listener.setDeviceName(deviceName);
					}
				}

				id = IdRegistry.allocateFor(listener);
				listenerId = id.intValue();
				synchronized (instances) {
					instances.put(readerName, this);
				}
				MasterController.getInstance().registerListener(deviceName, listener);
				Parcel parcel = buildParcel();

				try {
					MasterController.getInstance().request(deviceName, 1793, parcel, null, listener);
				} finally {
					// Recycled even when the request throws.
					parcel.recycle();
				}
			}
		}
	}

	public CardSearcher() {
		this("SAMV");
	}

	public CardSearcher(String readerName) {
		this.readerName = readerName;
	}

	public static void closeSession(String readerName) {
		synchronized (instances) {
			if (instances.containsKey(readerName)) {
				CardSearcher cs = instances.remove(readerName);
				if (cs != null) {
					// Removing the entry first means each stored session is stopped at most once
					// through this path.
					cs.stopSearch();
				}
			}

		}
	}

	public abstract static class CardSearchListener
			extends BinderStub {
		public abstract boolean isListening();

		public abstract void setDevice(CardSearcher searcher);

		public abstract void setBusy(boolean busy);
	}
}
