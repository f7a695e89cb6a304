/*
 * Records, in one static flag shared by every instance, whether the most recent show or dismiss
 * call on any instance was a show.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;

public class TrackedAlertDialog extends AlertDialog {
    public static boolean showing = false;
    
    public TrackedAlertDialog(Context context) {
        super(context);
    }
    
    @Override
    public void show(){
        TrackedAlertDialog.showing = true;
        super.show();
    }
    
    @Override
    public void dismiss(){
        TrackedAlertDialog.showing = false;
        super.dismiss();
    }
}
