/*
 * Turns a JSON reply into a list of PickupNeighbour objects sorted by display name and hands it to
 * the listener. The data array is first copied into a list of JSONObject, then each entry is
 * mapped to a neighbour, then the list is sorted with ExtensionNameComparator. A false "success"
 * flag or any JSONException goes to onError instead, and other throwables are rethrown.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntRange;
import kotlin.collections.IntIterator;

public final class ExtensionListCallback extends unnamed.ExtensionRequest.JsonResponseListener {
    final unnamed.ExtensionListLoader.ExtensionListener listener;

    final unnamed.ExtensionRequest.ApiEndpoint endpoint;

    ExtensionListCallback(unnamed.ExtensionListLoader.ExtensionListener listener, unnamed.ExtensionRequest.ApiEndpoint apiEndpoint, unnamed.ExtensionRequest.ApiEndpoint endpoint1) {
        super(endpoint1);
        this.listener = listener;
        this.endpoint = apiEndpoint;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            Intrinsics.checkParameterIsNotNull(response, "response");
            super.onResponse(response);
            // When "success" is false the listener gets the server's error text through onError.
            if (response.getBoolean("success")) {
                JSONArray dataArray = response.getJSONArray("data");

                // IntRange is inclusive at both ends, so 3 entries give indices 0, 1 and 2; an
                // empty array gives the range 0..-1, which yields no indices, so the listener gets
                // an empty list.
                IntRange range = new IntRange(0, dataArray.length() - 1);


                Iterable<Integer> iterable = range;
                // collectionSizeOrDefault presizes the list with the iterable's size when it is a
                // Collection and with 10 otherwise.
                Collection destination = (Collection)(new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10)));
                Iterator iterator = iterable.iterator();

                while(iterator.hasNext()) {
                    int index = ((IntIterator)iterator).nextInt();
                    JSONObject dataObject = dataArray.getJSONObject(index);
                    destination.add(dataObject);
                }

                // This second pass reuses the same variables and maps each collected JSONObject to
                // a PickupNeighbour.
                iterable = (Iterable)((List)destination);
                destination = (Collection)(new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10)));
                iterator = iterable.iterator();

                while(iterator.hasNext()) {
                    JSONObject jsonObject1 = (JSONObject)iterator.next();
                    // A missing "name" or "ext" throws JSONException, which is reported through
                    // onError below, so one bad entry drops the whole list.
                    String displayName = jsonObject1.getString("name");
                    Intrinsics.checkExpressionValueIsNotNull(displayName, "it.getString(\"name\")");
                    String extension = jsonObject1.getString("ext");
                    Intrinsics.checkExpressionValueIsNotNull(extension, "it.getString(\"ext\")");
                    // The constructor takes the extension first and the display name second, which
                    // is the reverse of the order in which they are read.
                    PickupNeighbour neighbour = new PickupNeighbour(extension, displayName);
                    destination.add(neighbour);
                }

                Iterable sortedWith = (Iterable)((List)destination);
                // sortedWith returns a new list, so the mapped list is left in server order.
                List<PickupNeighbour> extensions = CollectionsKt.sortedWith(sortedWith, (Comparator<? super PickupNeighbour>)(new unnamed.ExtensionNameComparator()));
                unnamed.ExtensionListLoader.ExtensionListener listener = this.listener;
                if (listener != null) {
                    listener.onExtensionsLoaded(extensions);
                }
            } else if (this.listener != null) {
                // optString returns an empty string when the reply has no "error" key, so the
                // listener still gets a non-null message.
                this.listener.onError(response.optString("error"));
            }
        } catch (JSONException e) {
            if (this.listener != null) {
                this.listener.onError(e.getMessage());
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
