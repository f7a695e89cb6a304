/*
 * Step item holder with colorPrimary icons and buttons and 0 as its status color. The static
 * getStatusColor simply returns a new holder.
 */
package unnamed;

import com.welsanor.inc.inteam.R;

public class AppStepItemHolder extends BaseStepItemHolder {
    public static AppStepItemHolder getStatusColor() {
        return new AppStepItemHolder();
    }

    @Override
    protected int getStatusColorRes() {
        return 0;
    }

    @Override
    protected int getIconColorRes() {
        return R.color.colorPrimary;
    }

    @Override
    protected int getButtonColorRes() {
        return R.color.colorPrimary;
    }
}
