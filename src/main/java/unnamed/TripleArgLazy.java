/*
 * Creates a value once from three arguments and returns that same value afterwards. It uses
 * double-checked locking on a volatile field, so all threads agree on one instance.
 */
package unnamed;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

public class TripleArgLazy<T, A, B, C> {
    private Function3<? super A, ? super B, ? super C, ? extends T> creator;
    private volatile T value;

    public TripleArgLazy(Function3<? super A, ? super B, ? super C, ? extends T> creator) {
        Intrinsics.checkParameterIsNotNull(creator, "creator");
        this.creator = creator;
    }

    public final T create(A arg1, B arg2, C arg3) {
        final T v1 = value;
        if (v1 != null) {
            return v1;
        }

        synchronized (this) {
            T v2 = value;
            // Arguments of later calls are ignored once a value exists. The creator must return
            // non-null: otherwise value stays null, and with creator cleared, the next call
            // throws.
            if (v2 == null) {
                Function3<? super A, ? super B, ? super C, ? extends T> creator = this.creator;
                if (creator == null) {
                    Intrinsics.throwNpe();
                }
                v2 = creator.invoke(arg1, arg2, arg3);
                value = v2;
                // The creator is no longer needed once the value exists.
                this.creator = null;
            }
            return v2;
        }
    }
}
