package collections;

import java.util.Arrays;
import java.util.List;

public final class Lists {
    private Lists() {
    }

    public static List of(Object[] elements) {
        return Arrays.asList(elements);
    }
}
