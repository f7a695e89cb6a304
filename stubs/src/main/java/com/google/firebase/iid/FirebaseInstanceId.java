// Stand-in for Firebase instance id (com.google.firebase:firebase-iid, not served; Google's push
// service can't be reached): the id and the push token are made on the device, and kept until
// deleteInstanceId() drops them; the next getInstanceId() then makes new ones.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final char[] TOKEN_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

    private final SecureRandom random = new SecureRandom();
    private String id;
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** A task that is already complete, holding this device's id and token. */
    public Task<InstanceIdResult> getInstanceId() {
        final String currentId;
        final String currentToken;
        synchronized (this) {
            if (id == null) {
                id = randomString(11);
                token = id + ":" + randomString(140);
            }
            currentId = id;
            currentToken = token;
        }
        return Tasks.<InstanceIdResult>forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return currentId;
            }

            @Override
            public String getToken() {
                return currentToken;
            }
        });
    }

    public synchronized void deleteInstanceId() throws IOException {
        id = null;
        token = null;
    }

    private String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(TOKEN_CHARS[random.nextInt(TOKEN_CHARS.length)]);
        }
        return builder.toString();
    }
}
