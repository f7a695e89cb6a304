package unnamed

import com.welsanor.inc.inteam.R

/**
 * The inTeam corporate contact picker, its menu bar in the primary colour.
 */
class PrimaryColorTheme : CorporateContactPickerFragment() {

    override fun getBackgroundColor(): Int {
        return R.color.colorPrimary
    }
}
