/*
 * Implements ProfileRepository by forwarding each call to the ContactRepository instance for the
 * context. That instance is fetched lazily, through a Kotlin Lazy, on the first repository call
 * and then reused. Remove returns the store's own count, while save returns the size of the list
 * it was given.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Comparator;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

public final class ContactProfileRepository
    implements ProfileRepository {
  private final Lazy lazyDatabase;
  private final Context context;

  public final Context getContext() {
    return this.context;
  }

  @Override
  public int removeProfiles(List<Profile> profiles) {
    // The returned count comes from deleteProfiles itself.
    return this.getDatabase().deleteProfiles(profiles);
  }

  @Override
  public int saveProfiles(List<Profile> profiles) {
    // The store writes in the background; the count is the number of profiles handed to it.
    this.getDatabase().saveProfiles(profiles);
    return profiles.size();
  }

  @Override
  public List<Profile> getProfiles() {
    // the default database and order
    return (List) this.getDatabase().getAllProfiles();
  }

  private final ContactRepository getDatabase() {
    return (ContactRepository)this.lazyDatabase.getValue();
  }

  public ContactProfileRepository(Context context) {
    this.context = context;
    // LazyKt.lazy uses synchronized initialization by default, so concurrent first calls share one
    // instance.
    this.lazyDatabase = LazyKt.lazy((Function0)(new Function0() {
      @Override
      public Object invoke() {
        return this.createDatabase();
      }

      public final ContactRepository createDatabase() {
        // Uses the outer instance's context, so getInstance runs only when the first repository
        // method is called.
        return ContactRepository.Companion.getInstance(ContactProfileRepository.this.getContext());
      }
    }));
  }
}
