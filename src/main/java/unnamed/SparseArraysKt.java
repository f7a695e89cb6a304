/*
 * Copies the values of a SparseArray or SparseBooleanArray into an ArrayList in index order, which
 * is ascending key order, dropping the keys. It also reports whether the calling thread is the
 * main thread.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

import android.os.Looper;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

public final class SparseArraysKt {
    /**
     * Evaluated once on whichever thread initializes the class; isMainThread() checks the calling
     * thread on each call instead.
     */
    private static final boolean isMainThread = Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper());

    public static final boolean isMainThread() {
        return Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper());
    }

    public static final <E> ArrayList<E> toArrayList(final SparseArray<E> receiver) {
        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");

        final ArrayList<E> result = new ArrayList<>(receiver.size());
        final int originalSize = receiver.size();
        for (int i = 0, end = originalSize - 1; i <= end; i++) {
            // The size is compared before each element, so a size change by another thread during
            // the copy throws ConcurrentModificationException; an empty array gives an empty list.
            if (originalSize != receiver.size()) {
                throw new ConcurrentModificationException();
            }
            receiver.keyAt(i);
            E value = receiver.valueAt(i);
            result.add(value);
        }
        return result;
    }

    public static final ArrayList<Boolean> toBooleanArrayList(
            final SparseBooleanArray receiver) throws Throwable {
        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");

        final ArrayList<Boolean> result = new ArrayList<>(receiver.size());
        final int originalSize = receiver.size();
        for (int i = 0, end = originalSize - 1; i <= end; i++) {
            if (originalSize != receiver.size()) {
                throw new ConcurrentModificationException();
            }
            receiver.keyAt(i);
            // Each value is boxed into a Boolean for the list.
            boolean value = receiver.valueAt(i);
            result.add(value);
        }
        return result;
    }
}
