package unnamed;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public class SingleArgLazy<T, A> {
    private Function1<? super A, ? extends T> creator;
    private volatile T value;

    public SingleArgLazy(Function1<? super A, ? extends T> creator) {
        Intrinsics.checkParameterIsNotNull(creator, "creator");
        this.creator = creator;
    }

    public final T get(A arg) {
        // A volatile read lets the fast path skip the lock once a value exists.
        final T v1 = value;
        if (v1 != null) {
            return v1;
        }

        synchronized (this) {
            T v2 = value;
            // A second check inside the lock stops two threads from both invoking the creator.
            if (v2 == null) {
                Function1<? super A, ? extends T> creator = this.creator;
                if (creator == null) {
                    Intrinsics.throwNpe();
                }
                // Only the first call's argument is used. If the creator returns null, the next
                // get throws, because the creator is already cleared.
                v2 = creator.invoke(arg);
                value = v2;
                // The creator is no longer needed once the value exists.
                this.creator = null;
            }
            return v2;
        }
    }

    /** The same as get: the instance, created from arg on the first call. */
    public final T getInstance(A arg) {
        return get(arg);
    }
}
