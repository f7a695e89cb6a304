/*
 * Supplies colorPrimary as the custom theme of the invite participant dialog.
 */
package unnamed;

import com.welsanor.inc.inteam.R;

public final class AppInviteParticipantDialog extends InviteParticipantDialog {

    @Override
    public int getCustomTheme() {
        return R.color.colorPrimary;
    }
}
