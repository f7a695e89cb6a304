package unnamed;

import android.os.Bundle;
import android.view.View;

import java.util.List;

public interface ProfileContract {

   /**
    * The type parameter Profile hides the class unnamed.Profile, which is why showProfiles names
    * that class in full.
    */
   interface ProfileView2<Server extends View, Profile extends View> extends ActivityBinding<ProfilePresenter<Server, Profile>> {
      boolean isFormValid();

      void showLoading();

      void showProfile(int position);

      void showServerName(String name);

      void showProfiles(List<unnamed.Profile> profiles);

      void showError(String message);
   }

   interface ProfilePresenter<Server extends View, Profile extends View> extends Presenter {
      void refreshData();

      void onServerSelected(int position);

      void onRestoreState(Bundle state);

      boolean hasChanges();

      void onSave();

      void onBack();

      boolean isServerEnabled(int position);
   }
}
