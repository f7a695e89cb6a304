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
  /**
   * The database is obtained on first use rather than in the constructor, then reused.
   */
  private final Lazy lazyDatabase;
  private final Context context;

  public final Context getContext() {
    return this.context;
  }

  @Override
  public int saveProfiles(List<Profile> profiles) {
    return this.getDatabase().deleteProfiles(profiles);
  }

  @Override
  public List<Profile> getProfiles() {
    // mask 3 uses the default values for both the database and the comparator
    return (List) ProfileDatabase.allProfiles$default(this.getDatabase(), (SQLiteDatabase)null, (Comparator)null, 3, (Object)null);
  }

  private final ProfileDatabase getDatabase() {
    return (ProfileDatabase)this.lazyDatabase.getValue();
  }

  public ContactProfileRepository(Context context) {
    this.context = context;
    // LazyKt.lazy defaults to synchronized mode, so concurrent first calls still obtain the
    // database only once.
    this.lazyDatabase = LazyKt.lazy((Function0)(new Function0() {
      @Override
      public Object invoke() {
        return this.createDatabase();
      }

      public final ProfileDatabase createDatabase() {
        // Uses the outer instance's context, which is set before the lazy value can be read.
        return ProfileDatabase.Companion.getInstance(ContactProfileRepository.this.getContext());
      }
    }));
  }
}
