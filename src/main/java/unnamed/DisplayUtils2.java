/*
 * Wraps the API level 8 call Display.getRotation in a static helper.
 */
package unnamed;

import android.annotation.TargetApi;
import android.view.Display;

@TargetApi(8)
public class DisplayUtils2 {

    public static int getDisplayRotation(Display display) {
        return display.getRotation();
    }


}
