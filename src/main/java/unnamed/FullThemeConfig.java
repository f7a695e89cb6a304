package unnamed;

import com.welsanor.inc.inteam.R;

/**
 * The call history tab of the inTeam main screen, on the app's dark primary colour. The other
 * resources are 0, so the history's default icons, divider and white text are used.
 */
public class FullThemeConfig extends HistoryFragment {

    @Override
    protected int getBackgroundColor() {
        return R.color.colorPrimaryDark;
    }

    @Override
    protected int getMissedIconRes() {
        return 0;
    }

    @Override
    protected int getOutgoingIconRes() {
        return 0;
    }

    @Override
    protected int getIncomingIconRes() {
        return 0;
    }

    @Override
    protected int getDetailIconRes() {
        return 0;
    }

    @Override
    protected int getDividerBackgroundRes() {
        return 0;
    }

    @Override
    protected int getTextColorRes() {
        return 0;
    }
}
