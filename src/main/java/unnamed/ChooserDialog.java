package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.functions.Function1;

/**
 * Shows a chooser (the call-type popup of CallMaker) on the main thread: the builder runs there
 * at once when called from it, else it is posted to it.
 */
public final class ChooserDialog {

    private ChooserDialog() {
    }

    public static void show(final Context context, final Function1<? super Context, ?> builder) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            builder.invoke(context);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    builder.invoke(context);
                }
            });
        }
    }
}
