package collections;

import pairs.ValuePair;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Maps {
    private Maps() {
    }

    /** Keeps the pairs' order: the known UPI apps are ranked by it. */
    public static Map of(ValuePair[] pairs) {
        LinkedHashMap map = new LinkedHashMap(pairs.length);
        for (ValuePair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
