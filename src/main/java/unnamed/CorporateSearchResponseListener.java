/*
 * Volley success listener for the corporate search. It reads the response's list array, parses
 * each element with CorporateContact's parser, and reports the contacts with a hasMore flag worked
 * out from the total count and the requested page. A response without both count and list is
 * reported as onFailure. The request's start and limit are kept only for that flag.
 */
package unnamed;

import com.android.volley.Response;
import com.welsanor.contacts.picker.corporate.CorporateContact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;

import org.json.JSONArray;
import org.json.JSONObject;

final class CorporateSearchResponseListener<T>
    implements Response.Listener<JSONObject> {
  final CorporateContactSearch.CorporateSearchCallback callback;
  final int start;
  final int limit;

  @Override
  public final void onResponse(JSONObject response) {
    try {
      if (response.has("count") && response.has("list")) {
        Object count = response.get("count");
        JSONArray list = response.getJSONArray("list");
        // IntRange(0, length - 1) is empty when the array is empty, so an empty list gives an
        // empty result rather than an error.
        Iterable indices = (Iterable)(new IntRange(0, list.length() - 1));
        Collection destination = (Collection)(new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10)));
        Iterator indexIterator = indices.iterator();

        while(indexIterator.hasNext()) {
          ((Collection)destination).add(list.getJSONObject(((IntIterator)indexIterator).nextInt()));
        }

        Iterable jsonObjects = (Iterable)((List)destination);
        Collection contacts = (Collection)(new ArrayList(CollectionsKt.collectionSizeOrDefault(jsonObjects, 10)));
        Iterator objectIterator = jsonObjects.iterator();

        while(objectIterator.hasNext()) {
          JSONObject item = (JSONObject)objectIterator.next();
          CorporateContact.CorporateContactParser parser = CorporateContact.Companion;
          contacts.add(parser.fromJson(item));
        }

        List results = CollectionsKt.toList((Iterable)((List)contacts));
        CorporateContactSearch.CorporateSearchCallback callback = this.callback;
        if (callback != null) {
          // hasMore is start + limit < count. For example, start 20, limit 10 and count 35 give 30
          // < 35, which is true, while count 30 gives false. count may arrive as a string, an
          // Integer, or another value whose text is parsed.
          callback.onResults(results, this.start + this.limit < (count instanceof String ? Integer.parseInt((String)count) : (count instanceof Integer ? (Integer)count : Integer.parseInt(count.toString()))));
        }
      } else {
        CorporateContactSearch.CorporateSearchCallback callback = this.callback;
        if (callback != null) {
          callback.onFailure();
        }
      }
    } catch (Throwable thrown) {
      // A JSON or number-parsing failure leaves onResponse as an exception; it is not turned into
      // onFailure.
      throw sneakyThrow(thrown);
    }
  }

  CorporateSearchResponseListener(CorporateContactSearch.CorporateSearchCallback callback, int start, int limit) {
    this.callback = callback;
    this.start = start;
    this.limit = limit;
  }

  // Rethrows checked JSON exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
    throw (E) thrown;
  }
}
