package unnamed;

import com.welsanor.inc.inteam.R;

/**
 * The inTeam phone contact page: menu bar in the primary colour, numbers dialled as they are (no
 * prefix); picture, name colour and name strip are the page's defaults (0).
 */
public class ColorThemeDefaults extends BaseContactFragment {

    @Override
    protected int getMenuBackgroundColor() {
        return R.color.colorPrimary;
    }

    @Override
    protected int getPictureFallbackResId() {
        return 0;
    }

    @Override
    protected String getDialPrefix() {
        return "";
    }

    @Override
    protected int getNameTextColor() {
        return 0;
    }

    @Override
    protected int getNameBackgroundColor() {
        return 0;
    }
}
