/*
 * Tracks one spinner's previous position for a StatusRecord and reacts when the selection changes.
 * The first event only records the position, and a repeat of the last position is ignored. Leaving
 * position 0 builds an Option, while moving between nonzero positions rewrites the value of every
 * Option named after the record's id.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import org.linphone.SettingsActivityNew;

class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {

    /**
     * Starts true so the spinner's initial event only records the position.
     */
    boolean skipFirst = true;
    StatusRecord item;
    int lastPosition;

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        if (skipFirst) {
            skipFirst = false;
            lastPosition = position;
            return;
        }

        if (lastPosition == position)
            return;
        if (lastPosition == 0) {
            Option o = new Option();
            int m = 1;
            // m starts at 1, so the new index is at least 2. For example, indices 1 and 4 give 5,
            // and an empty list gives 2.
            for (int i = 0; i < SettingsActivityNew.matchings.size(); i++) {
                if (SettingsActivityNew.matchings.get(i).index > m)
                    m = SettingsActivityNew.matchings.get(i).index;
            }

            o.index = m + 1;
            o.name = new String(item.id);
            o.value = new String(
                    ((StatusProfile) parent.getItemAtPosition(position)).id);
        } else {
            if (position == 0) {
                for (int i = 0; i < SettingsActivityNew.matchings.size(); i++) {
                    int r = SettingsActivityNew.matchings.get(i).name.compareTo(item.id);

                }
            } else {
                // Every matching entry is updated, not just the first, to the chosen profile's id.
                for (int i = 0; i < SettingsActivityNew.matchings.size(); i++) {
                    Option o = SettingsActivityNew.matchings.get(i);
                    if (o.name.compareTo(item.id) == 0)
                        o.value = new String(((StatusProfile) parent
                                .getItemAtPosition(position)).id);
                }
            }
        }
        // Updated after each handled change so the next event compares against it.
        lastPosition = position;

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

}
