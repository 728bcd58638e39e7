// Stand-in for the push service client's com.google.firebase.iid.InstanceIdResult, which no registry here serves.
// The instance id and token that FirebaseInstanceId made for this installation.
package com.google.firebase.iid;

/**
 * The library's InstanceIdResult is an interface.
 */
public class InstanceIdResult {

    private final String id;
    private final String token;

    InstanceIdResult(String id, String token) {
        this.id = id;
        this.token = token;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }
}
