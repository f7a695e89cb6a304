package unnamed;

import com.welsanor.inc.inteam.R;

/**
 * The inTeam contact editor (main screen and remote contact editor), in the primary colour.
 */
public class ThemeColorConfig extends ContactEditorFragment {

    @Override
    protected int getThemeColor() {
        return R.color.colorPrimary;
    }
}
