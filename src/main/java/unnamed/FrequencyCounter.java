/*
 * Counts how often each int value is seen and reports the values that share the highest count.
 * increment feeds the map and getMostFrequent reads it.
 */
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

    /**
     * Starting at -1 means the first entry always takes the lead. Every value tied at the top
     * count is returned, in HashMap iteration order, which is unspecified. An empty counter yields
     * an empty array.
     */
    public int[] getMostFrequent() {
        Collection<Integer> result = new ArrayList<Integer>();
        int maxFrequency = -1;
        for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
            if (entry.getValue() > maxFrequency) {
                maxFrequency = entry.getValue();
                result.clear();
                result.add(entry.getKey());
            } else if (entry.getValue() == maxFrequency) {
                result.add(entry.getKey());
            }
        }
        return PDF417Common.toIntArray(result);
    }

    /**
     * A value not yet in the map starts from 0, so its first call records 1.
     */
    public void increment(int value) {
        Integer frequency = counts.get(value);
        if (frequency == null) {
            frequency = 0;
        }
        counts.put(value, frequency + 1);
    }
}
