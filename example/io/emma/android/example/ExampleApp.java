package io.emma.android.example;

import android.app.Application;

import io.emma.android.EMMA;

/** The example app: starts a session through EMMA against the backend URL it was given. */
public class ExampleApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        EMMA.getInstance().startSession(new EMMA.Configuration.Builder(this)
                .setSessionKey("StandInApp123456789")
                .setUrlBase(System.getProperty("emma.example.url"))
                .setQueueTime(1)
                .build());
    }
}
