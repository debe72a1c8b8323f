/*
 * Orders the app maps that describe UPI apps. Kind 0 ranks each map by where its `packageName`
 * sits among the keys of the activity's `knownUpiApps`, and packages not among those keys sort
 * last. Any other kind wraps another `UpiAppComparator`: it uses that comparator's result and
 * breaks ties by a case-insensitive comparison of labels.
 */
package app.upi;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import com.drabero.app.MainActivity;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

public final class UpiAppComparator implements Comparator {
    public final int kind;
    /**
     * Holds a `MainActivity` for kind 0 and a `UpiAppComparator` for other kinds. `compare` casts
     * it to the matching type, so any other type throws `ClassCastException`.
     */
    public final Object target;

    public UpiAppComparator(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        switch (this.kind) {
            case 0:
                // Orders by position among the known UPI apps; unknown apps go last
                Map firstApp = (Map) first;
                Map secondApp = (Map) second;
                String firstPackage = (String) firstApp.get("packageName");
                if (firstPackage == null) {
                    firstPackage = "";
                }
                MainActivity mainActivity = (MainActivity) this.target;
                // A linear search in the key set's iteration order. A missing `packageName` is
                // searched for as the empty string. Example: with keys [p, q, r], q gets rank 1
                // and an unknown package gets rank `MAX_VALUE`.
                int firstIndex = CollectionsKt.indexOf(((Map) mainActivity.knownUpiApps).keySet(), firstPackage);
                Integer firstRank = Integer.valueOf(firstIndex >= 0 ? firstIndex : Integer.MAX_VALUE);
                String secondPackage = (String) secondApp.get("packageName");
                if (secondPackage == null) {
                    secondPackage = "";
                }
                int secondIndex = CollectionsKt.indexOf(((Map) mainActivity.knownUpiApps).keySet(), secondPackage);
                // `Integer.compareTo` avoids the overflow that subtracting from `MAX_VALUE` could
                // cause. Two unknown packages compare equal.
                return firstRank.compareTo(Integer.valueOf(secondIndex >= 0 ? secondIndex : Integer.MAX_VALUE));
            default:
                // Falls back to a case-insensitive label order when the wrapped comparator ties
                Map firstItem = (Map) first;
                Map secondItem = (Map) second;
                // The wrapped comparator takes precedence, and labels matter only when it returns
                // 0.
                int compare = ((UpiAppComparator) this.target).compare(firstItem, secondItem);
                if (compare != 0) {
                    return compare;
                }
                String firstLabel = (String) firstItem.get("label");
                if (firstLabel == null) {
                    firstLabel = "";
                }
                // Lowercasing with `Locale.ROOT` keeps the order the same under any device locale.
                // Example: "Zeta" vs "alpha" becomes "zeta" vs "alpha", which puts alpha first,
                // whereas a plain comparison would put "Zeta" first because uppercase letters sort
                // before lowercase ones.
                String firstLower = firstLabel.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(firstLower, "toLowerCase(...)");
                String secondLabel = (String) secondItem.get("label");
                return firstLower.compareTo((secondLabel != null ? secondLabel : "").toLowerCase(Locale.ROOT));
        }
    }
}
