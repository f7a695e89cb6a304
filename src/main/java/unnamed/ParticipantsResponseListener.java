/*
 * Converts the JSON reply to a participant-list request into ConferenceParticipant objects and
 * delivers them to the ParticipantsCallback. After the base class sees the response, the list
 * array is first copied into a plain list of JSONObjects and then mapped entry by entry. Any
 * missing field or bad number stops the whole conversion. The caller therefore receives either
 * every participant or an error, never a partial list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import unnamed.ConferenceParticipant.ParticipantJoinOption;
import unnamed.ConferenceParticipant.ParticipantRole;
import unnamed.ConferenceRequest.ConferenceAction;
import unnamed.ConferenceRequest.ConferenceResponseListener;

import static kotlin.collections.CollectionsKt.collectionSizeOrDefault;

public final class ParticipantsResponseListener extends ConferenceResponseListener {
    final ConferenceParticipants.ParticipantsCallback callback;
    final ConferenceAction action;

    @Override
    public void onResponse(JSONObject response) {
        Intrinsics.checkNotNullParameter(response, "response");
        super.onResponse(response);

        try {
            // A missing or non-array list key throws JSONException; an empty array ends in
            // onSuccess with an empty list.
            JSONArray list = response.getJSONArray("list");
            List data = new ArrayList(list.length());
            int i = 0;
            for (int count = list.length(); i < count; ++i) {
                JSONObject it = list.getJSONObject(i);

                data.add(it);
            }

            // Second pass: each collected object becomes one participant, in the same order as the
            // array.
            Iterable it = (Iterable) data;
            // Because data is a collection, collectionSizeOrDefault returns its size here, so the
            // destination starts at the right capacity.
            Collection destination = (Collection) (new ArrayList(collectionSizeOrDefault(it, 10)));
            Iterator participants = it.iterator();

            while (participants.hasNext()) {
                JSONObject item = (JSONObject) participants.next();
                String identifier = item.getString("identifier");
                Intrinsics.checkNotNullExpressionValue(identifier,
                        "it.getString(\"identifier\")");
                String number = item.getString("number");
                Intrinsics.checkNotNullExpressionValue(number, "it.getString(\"number\")");
                // Any muted value other than the exact string "0" counts as muted, e.g. "1" gives
                // true and "0" gives false.
                boolean muted = !Intrinsics.areEqual(item.getString("muted"), "0");
                String callerIdNum = item.getString("calleridnum");
                Intrinsics.checkNotNullExpressionValue(callerIdNum,
                        "it.getString(\"calleridnum\")");
                String callerIdName = item.getString("calleridname");
                Intrinsics.checkNotNullExpressionValue(callerIdName,
                        "it.getString(\"calleridname\")");
                // joinTime arrives in seconds and is stored in milliseconds, e.g. "90" becomes
                // 90000. A non-numeric value throws NumberFormatException, which is caught below.
                long joinTime = TimeUnit.SECONDS.toMillis(
                        Long.parseLong(item.getString("joinTime"))
                );
                // Case-insensitive match: "user" or "USER" gives User, and every other joinAs
                // value, including unknown ones, gives Admin.
                ParticipantRole role = StringsKt.equals(
                        item.getString("joinAs"),
                        "user",
                        true
                )
                        ? ParticipantRole.User
                        : ParticipantRole.Admin;
                ParticipantJoinOption joinOption;

                String joinOptionString = item.getString("joinOption");
                if (joinOptionString != null) {
                    // Case-sensitive match: "talkOnly" gives Talk and "listenOnly" gives Listen.
                    // Anything else, such as "TalkOnly", falls back to ListenAndTalk.
                    joinOption = switch (joinOptionString) {
                        case "talkOnly" -> ParticipantJoinOption.Talk;
                        case "listenOnly" -> ParticipantJoinOption.Listen;
                        default -> ParticipantJoinOption.ListenAndTalk;
                    };
                } else {
                    joinOption = ParticipantJoinOption.ListenAndTalk;
                }

                // The constructor takes the caller ID name before the caller ID number, the
                // reverse of the order in which they were read above.
                ConferenceParticipant participant = new ConferenceParticipant(
                        null,
                        identifier,
                        number,
                        callerIdName,
                        callerIdNum,
                        joinTime,
                        muted,
                        role,
                        joinOption,
                        1,
                        null
                );

                destination.add(participant);
            }

            List<ConferenceParticipant> mappedData = (List) destination;

            ConferenceParticipants.ParticipantsCallback callback = this.callback;
            if (callback != null) {
                // The callback receives a new ArrayList copied from the mapped list.
                callback.onSuccess(
                        new ArrayList<ConferenceParticipant>((Collection) mappedData)
                );
            }
        } catch (JSONException | NumberFormatException e) {
            // JSON field errors and bad joinTime numbers both end here. No participants are
            // delivered, and the message becomes empty if the exception has none.
            e.printStackTrace();

            ConferenceParticipants.ParticipantsCallback callback = this.callback;
            if (callback != null) {
                String message = e.getMessage();
                if (message == null) {
                    message = "";
                }

                callback.onError(message);
            }
        }
    }

    ParticipantsResponseListener(
            ConferenceParticipants.ParticipantsCallback callback,
            ConferenceAction action,
            ConferenceAction tag
    ) {
        // tag goes to the superclass and action is kept here; ConferenceParticipants passes
        // GetConferenceParticipants for both.
        super(tag);
        this.callback = callback;
        this.action = action;
    }
}
