/*
 * Starts a paged corporate contact search. The keyword, start offset and page size are sent as
 * string parameters of a SearchCorporateContact ApiRequest, which is queued on the session manager
 * for the context. The answer arrives asynchronously through the two listeners, which call the
 * callback's onResults or onFailure.
 */
package unnamed;

import android.content.Context;

import com.welsanor.contacts.picker.corporate.CorporateContact;

import java.util.List;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class CorporateContactSearch {
  public static final Companion Companion = new Companion();

  /** The companion's search as a static call (what Kotlin callers reach by the class name). */
  public static void searchCorporateContacts(String keyword, int start, int limit, Context context,
      CorporateSearchCallback callback) {
    Companion.searchCorporateContacts(keyword, start, limit, context, callback);
  }

  public static final class Companion {
    public final void searchCorporateContacts(String keyword, int start, int limit, Context context,
        CorporateContactSearch.CorporateSearchCallback callback) {
      SessionManager sessionManager = SessionManager.getInstance(context);
      // start and limit travel as decimal strings. For example, start 20 and limit 10 ask for the
      // third page of ten, and the response listener uses the same pair to work out hasMore.
      Map<String, String> params = MapsKt.mapOf(TuplesKt.to("query", keyword), TuplesKt.to("start",
          String.valueOf(start)), TuplesKt.to("limit", String.valueOf(limit)));
      sessionManager.addRequest(new ApiRequest(sessionManager,
          ApiRequest.RequestType.SearchCorporateContact,
          params, null,
          new CorporateSearchResponseListener(callback, start, limit),
          new CorporateSearchErrorListener(callback)));
    }

    /**
     * Private, so the static Companion field is the only instance.
     */
    private Companion() {
    }
  }

  public interface CorporateSearchCallback {
    void onFailure();

    void onResults(List<CorporateContact> results, boolean hasMore);
  }
}
