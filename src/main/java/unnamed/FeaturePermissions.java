/*
 * Holds nine feature on/off flags and converts them to and from a JSONObject whose keys are the
 * field names. toJson writes every flag, and fromJson rebuilds an instance only when all nine keys
 * are present, so fromJson(toJson()) round trips. Only the text-message and file-transfer flags
 * have getters; the other seven can be read only through the JSON form.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class FeaturePermissions {
    private boolean mIsScreenSharingAllowed;
    private boolean mIsTextMessageAllowed;
    private boolean mIsEmojiAllowed;
    private boolean mIsFileTransferAllowed;
    private boolean mIsAudioCallAllowed;
    private boolean mIsVideoCallAllowed;
    private boolean mIsHostVideoConferenceAllowed;
    private boolean mIsWhiteBoardAnnotationAllowed;
    private boolean mIsDialpadSsoidAllowed;

    /**
     * The arguments are positional booleans, so their order here must match the order in which
     * fromJson passes them. isFileTransferImageAllowed is stored as mIsFileTransferAllowed.
     */
    public FeaturePermissions(boolean isScreenSharingAllowed,
                              boolean isTextMessageAllowed,
                              boolean isEmojiAllowed,
                              boolean isFileTransferImageAllowed,
                              boolean isAudioCallAllowed,
                              boolean isVideoCallAllowed,
                              boolean isHostVideoConferenceAllowed,
                              boolean isWhiteBoardAnnotationAllowed,
                              boolean isDialpadSsoidAllowed) {
        this.mIsScreenSharingAllowed = isScreenSharingAllowed;
        this.mIsTextMessageAllowed = isTextMessageAllowed;
        this.mIsEmojiAllowed = isEmojiAllowed;
        this.mIsFileTransferAllowed = isFileTransferImageAllowed;
        this.mIsAudioCallAllowed = isAudioCallAllowed;
        this.mIsVideoCallAllowed = isVideoCallAllowed;
        this.mIsHostVideoConferenceAllowed = isHostVideoConferenceAllowed;
        this.mIsWhiteBoardAnnotationAllowed = isWhiteBoardAnnotationAllowed;
        this.mIsDialpadSsoidAllowed = isDialpadSsoidAllowed;
    }


    public boolean isTextMessageAllowed() {
        return mIsTextMessageAllowed;
    }

    public boolean isFileTransferAllowed() {
        return mIsFileTransferAllowed;
    }

    /**
     * The output covers only the first four flags, one per line, and labels the file-transfer flag
     * isFileTransferImageAllowed rather than by its field name.
     */
    @Override
    public String toString() {
        String buffer = "mIsScreenSharingAllowed "
                + mIsScreenSharingAllowed + "\n" + "mIsTextMessageAllowed "
                + mIsTextMessageAllowed + "\n" + "mIsEmojiAllowed "
                + mIsEmojiAllowed + "\n" + "isFileTransferImageAllowed "
                + mIsFileTransferAllowed;
        return buffer;
    }

    /**
     * put with a boolean value throws only for a null key, and these constant keys are never null,
     * so the catch only logs. The returned object is never null.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mIsScreenSharingAllowed", mIsScreenSharingAllowed);
            jsonObject.put("mIsTextMessageAllowed", mIsTextMessageAllowed);
            jsonObject.put("mIsEmojiAllowed", mIsEmojiAllowed);
            jsonObject.put("mIsFileTransferAllowed", mIsFileTransferAllowed);
            jsonObject.put("mIsAudioCallAllowed", mIsAudioCallAllowed);
            jsonObject.put("mIsVideoCallAllowed", mIsVideoCallAllowed);
            jsonObject.put("mIsHostVideoConferenceAllowed", mIsHostVideoConferenceAllowed);
            jsonObject.put("mIsWhiteBoardAnnotationAllowed", mIsWhiteBoardAnnotationAllowed);
            jsonObject.put("mIsDialpadSsoidAllowed", mIsDialpadSsoidAllowed);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Returns null when any of the nine keys is missing or when getBoolean fails, so callers must
     * handle null. getBoolean accepts a JSON boolean or the strings "true"/"false" in any case. A
     * value of "yes" for any flag logs a JSONException and yields null.
     */
    public static FeaturePermissions fromJson(JSONObject jsonObject) {
        FeaturePermissions featurePermissions = null;

        try {
            // has is true even for a key holding JSON null. getBoolean then throws on that value,
            // and the result stays null.
            if (jsonObject.has("mIsScreenSharingAllowed")
                    && jsonObject.has("mIsTextMessageAllowed")
                    && jsonObject.has("mIsEmojiAllowed")
                    && jsonObject.has("mIsFileTransferAllowed")
                    && jsonObject.has("mIsAudioCallAllowed")
                    && jsonObject.has("mIsVideoCallAllowed")
                    && jsonObject.has("mIsHostVideoConferenceAllowed")
                    && jsonObject.has("mIsWhiteBoardAnnotationAllowed")
                    && jsonObject.has("mIsDialpadSsoidAllowed")) {

                featurePermissions = new FeaturePermissions(
                        jsonObject.getBoolean("mIsScreenSharingAllowed"),
                        jsonObject.getBoolean("mIsTextMessageAllowed"),
                        jsonObject.getBoolean("mIsEmojiAllowed"),
                        jsonObject.getBoolean("mIsFileTransferAllowed"),
                        jsonObject.getBoolean("mIsAudioCallAllowed"),
                        jsonObject.getBoolean("mIsVideoCallAllowed"),
                        jsonObject.getBoolean("mIsHostVideoConferenceAllowed"),
                        jsonObject.getBoolean("mIsWhiteBoardAnnotationAllowed"),
                        jsonObject.getBoolean("mIsDialpadSsoidAllowed"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return featurePermissions;
    }
}
