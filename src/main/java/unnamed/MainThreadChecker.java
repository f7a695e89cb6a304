package unnamed;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the values of Android's sparse arrays as lists, in key order (the profile picker keeps
 * its selection in them).
 */
public final class MainThreadChecker {

    private MainThreadChecker() {
    }

    public static <T> List<T> toValueList(SparseArray<T> array) {
        List<T> values = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            values.add(array.valueAt(i));
        }
        return values;
    }

    public static List<Boolean> toBooleanValues(SparseBooleanArray array) {
        List<Boolean> values = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            values.add(array.valueAt(i));
        }
        return values;
    }
}
