// Stand-in for the push service client's com.google.firebase.iid.FirebaseInstanceId, which no registry here serves.
// It makes the installation's instance id and push token once (random, base64url) and keeps them in the app's
// own SharedPreferences file, so they stay the same across starts; getInstanceId() answers with a completed Task.
// The application context comes from the app's Application (the real client gets it from its init provider).
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

import by.valvirix.d1bdg.s2mobile.AppInfo;

public class FirebaseInstanceId {

    private static final String PREFS = "com.google.firebase.iid";
    private static FirebaseInstanceId instance;

    private final SharedPreferences prefs;

    private FirebaseInstanceId(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId(AppInfo.getContext());
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult(getId(), getToken()));
    }

    public String getId() {
        return getOrMake("id", 8);
    }

    public String getToken() {
        return getOrMake("token", 32);
    }

    /**
     * Both values are made here at random; the real client gets its token from the push service.
     */
    private synchronized String getOrMake(String key, int size) {
        String value = prefs.getString(key, null);
        if (value == null) {
            byte[] random = new byte[size];
            new SecureRandom().nextBytes(random);
            value = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            prefs.edit().putString(key, value).commit();
        }
        return value;
    }
}
