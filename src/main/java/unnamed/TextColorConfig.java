package unnamed;

import com.welsanor.inc.inteam.R;

/**
 * The inTeam phone contact editor: its buttons in the primary colour.
 */
public class TextColorConfig extends ContactSearchFragment {

    @Override
    protected int getThemeColor() {
        return R.color.colorPrimary;
    }
}
