// Stand-in for com.google.android.gms.iid.InstanceID of Google's instance-ID library
// (play-services-iid), which no registry serves. It hands out a token made on this machine:
// a random UUID per sender, kept in SharedPreferences until they are cleared.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private final SharedPreferences preferences;

    private InstanceID(Context context) {
        preferences = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String token = preferences.getString(authorizedEntity, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(authorizedEntity, token).commit();
        }
        return token;
    }
}
