/*
 * Gives the base change-password dialog colorPrimary as its theme override.
 */
package unnamed;

import com.welsanor.inc.inteam.R;

public final class AppChangePasswordDialog extends BaseChangePasswordDialog {

    @Override
    public int getThemeOverride() {
        return R.color.colorPrimary;
    }
}
