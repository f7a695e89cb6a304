/*
 * Contract between the profile list screen and its presenter. The view shows profiles, redraws one
 * item by index, and enters or leaves a selection mode labelled with a count string. The presenter
 * keeps the selection: it toggles it and answers queries about it by index, deletes the selected
 * profiles, and saves its state into a Bundle.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

import java.util.List;

public interface ProfileContract {

   interface ProfileView2<Server extends View, Profile extends View> extends ActivityBinding<ProfilePresenter<Server, Profile>> {
      void refreshItem(int index);

      boolean isSelectionMode();

      void enterSelectionMode(String selectedCount);

      void exitSelectionMode();

      /**
       * The name is fully qualified because the type parameter named Profile hides the
       * unnamed.Profile class inside this interface.
       */
      void showProfiles(List<unnamed.Profile> profiles);

      void showSelectedCount(String selectedCount);
   }

   /**
    * The profile picker: the list view of a ProfilePresenter, with the selection shown as an
    * action mode.
    */
   interface PickerView<Server extends View, Profile extends View> extends ProfileView2<Server, Profile> {
   }

   interface ProfilePresenter<Server extends View, Profile extends View> extends Presenter {
      void saveState(Bundle outState);

      boolean isModified();

      void deleteSelectedProfiles();

      void clearSelection();

      void flipSelection(int index);

      boolean isItemSelected(int index);

      void start();

      void onDestroy();
   }
}
