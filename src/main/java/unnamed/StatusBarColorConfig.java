package unnamed;

import com.welsanor.inc.inteam.R;

/**
 * The inTeam contact sort options, its menu bar in the primary colour.
 */
public class StatusBarColorConfig extends ContactSortOptionsFragment {

    @Override
    protected int getHighlightColor() {
        return R.color.colorPrimary;
    }
}
