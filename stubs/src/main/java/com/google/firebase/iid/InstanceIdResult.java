// Stand-in for Firebase instance id's InstanceIdResult (com.google.firebase:firebase-iid, not served).
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
