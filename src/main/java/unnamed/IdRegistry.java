/*
 * Hands out process-wide integer ids and maps each to a target id; every access to the map and the
 * counter is synchronized on idMap.
 */
package unnamed;

import android.annotation.SuppressLint;

import java.util.HashMap;

public class IdRegistry {
    static {
        Logger2.getLoggerFor(IdRegistry.class);
    }
    public static int nextId = 1;// 0表示无目标
    @SuppressLint("UseSparseArrays")
    public static HashMap<Integer, Integer> idMap = new HashMap<>();

    public static void clear() {
        synchronized (idMap) {
            idMap.clear();
        }
    }

    public static Integer lookup(int serviceIpcId) {
        synchronized (idMap) {
            return idMap.get(serviceIpcId);
        }
    }

    public static Integer remove(int serviceIpcId) {
        synchronized (idMap) {
            return idMap.remove(serviceIpcId);
        }
    }

    /**
     * Returns the current counter and then increments it, so the first call returns 1 and stores 1
     * mapped to targetId. Zero is skipped if the counter wraps around to it.
     */
    public static int allocate(int targetId) {
        synchronized (idMap) {
            if (nextId == 0)// skip 'invalid' id
                ++nextId;
            idMap.put(nextId, targetId);
            return nextId++;
        }
    }

    /**
     * allocateFor(listener) => allocate(listener.getEventCode());
     */
    public static int allocateFor(BinderStub listener) {
        return allocate(listener.getEventCode());
    }

}
