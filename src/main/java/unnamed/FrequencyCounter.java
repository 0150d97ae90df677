package unnamed;

import com.google.zxing.pdf417.PDF417Common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class FrequencyCounter {
    public FrequencyCounter() {
        this.counts = new HashMap<Integer, Integer>();
    }

    public final Map<Integer, Integer> counts;

    public int[] getMostFrequent() {
        Collection<Integer> most = new ArrayList<Integer>();
        int frequency = -1;
        for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
            if (entry.getValue() > frequency) {
                frequency = entry.getValue();
                most.clear();
                most.add(entry.getKey());
            } else if (entry.getValue() == frequency) {
                most.add(entry.getKey());
            }
        }
        return PDF417Common.toIntArray(most);
    }

    public void increment(int i) {
        Integer frequency = counts.get(i);
        if (frequency == null) {
            frequency = 0;
        }
        counts.put(i, frequency + 1);
    }
}
