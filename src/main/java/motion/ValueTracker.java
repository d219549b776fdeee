/*
 * Accumulates float samples per string key in FloatAccumulator objects while tracking is enabled,
 * which it is not by default. Samples under the key __container are also passed to each registered
 * listener. setEnabled is package-private, so only code in the motion package can turn tracking
 * on.
 */
package motion;

import androidx.core.util.Pair;

import collection.CompactSet;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import stats.FloatAccumulator;

public class ValueTracker {

    public interface ValueListener {
        void onValueChanged(float value);
    }

    private boolean enabled = false;
    private final Set<ValueListener> listeners = new CompactSet<>();

    private final Map<String, FloatAccumulator> values = new HashMap<>();

    /**
     * Orders pairs by value, largest first: (a, 3) and (b, 5) sort as b then a, and equal values
     * compare as 0.
     */
    private final Comparator<Pair<String, Float>> sortByValueDesc = new Comparator<Pair<String, Float>>() {
        @Override
        public int compare(Pair<String, Float> o1, Pair<String, Float> o2) {
            float first = o1.second;
            float second = o2.second;

            if (second > first) {
                return 1;
            } else if (first > second) {
                return -1;
            }

            return 0;
        }
    };

    public void setValue(String key, float value) {
        // While disabled, samples are dropped, not queued.
        if (!enabled) {
            return;
        }

        FloatAccumulator accumulator = values.get(key);

        // A key's accumulator is created on its first sample, so keys appear only once a value has
        // been recorded.
        if (accumulator == null) {
            accumulator = new FloatAccumulator();
            values.put(key, accumulator);
        }

        accumulator.add(value);

        // Listeners get the raw sample, not the accumulated result.
        if (key.equals("__container")) {
            for (ValueListener listener : listeners) {
                listener.onValueChanged(value);
            }
        }
    }

    void setEnabled(boolean value) {
        enabled = value;
    }
}
