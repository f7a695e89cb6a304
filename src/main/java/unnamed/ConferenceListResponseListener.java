/*
 * Turns a conference-list JSON response into Conference objects for the list callback. The "list"
 * array is first copied into a list of JSON objects, then each object is mapped to a Conference,
 * and the result goes to onListLoaded. A JSONException from either pass is reported through
 * onError instead.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import kotlin.ranges.RangesKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import kotlin.collections.IntIterator;

public final class ConferenceListResponseListener extends ConferenceRequest.ConferenceResponseListener {

	ConferenceListResponseListener(ConferenceListFetcher.ConferenceListCallback callback, ConferenceRequest.ConferenceAction action, ConferenceRequest.ConferenceAction conferenceAction) {
		super(conferenceAction);
		this.callback = callback;
		this.action = action;
	}

	@Override
	public void onResponse(JSONObject response) {
		// Logs the raw response with its action name before any parsing.
		super.onResponse(response);

		try {
			JSONArray list = response.getJSONArray("list");
			// The index range runs from 0 up to but not including the length, so an empty array
			// yields an empty list and onListLoaded still runs with it.
			Iterable<Integer> indices = (Iterable<Integer>) RangesKt.until(0, list.length());
			Collection<JSONObject> objects = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
			Iterator<Integer> iterator = indices.iterator();

			while (iterator.hasNext()) {
				// The range's iterator yields primitive ints through nextInt.
				objects.add(list.getJSONObject(((IntIterator) iterator).nextInt()));
			}

			Collection<Conference> conferences = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(objects, 10));

			for (JSONObject object : objects) {
				String conferenceNumber = object.getString("confno");
				String participantCount = object.getString("user_cnt");
				// user_cnt arrives as a string and is parsed to an int, e.g. "3" gives 3.
				int count = Integer.parseInt(participantCount);
				// Case-insensitive match, so "on" or "ON" marks the conference locked and any
				// other value, such as "off", does not.
				boolean locked = StringsKt.equals(object.getString("locked"), "on", true);
				int conferenceLimit = object.getInt("limit");
				// mask 2 leaves the participant list at its default
				conferences.add(new Conference(conferenceNumber, null, count, locked, conferenceLimit, 2, null));
			}

			ConferenceListFetcher.ConferenceListCallback callback = this.callback;
			if (callback != null) {
				// The callback gets a fresh ArrayList copy of the mapped conferences.
				callback.onListLoaded(new ArrayList<Conference>(conferences));
			}
		} catch (JSONException exception) {
			exception.printStackTrace();
			// A missing "list" key, or a missing or mistyped field in any entry, means nothing is
			// delivered as loaded; the exception text, or an empty string, goes to onError.
			ConferenceListFetcher.ConferenceListCallback callback = this.callback;
			if (callback != null) {
				String message = exception.getMessage();
				if (message == null) {
					message = "";
				}
				callback.onError(message);
			}
		}

	}

	final ConferenceListFetcher.ConferenceListCallback callback;
	final ConferenceRequest.ConferenceAction action;

}
