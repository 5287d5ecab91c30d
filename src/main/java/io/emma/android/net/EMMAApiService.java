/*
 * Declares the two POST endpoints that Retrofit implements: operations go to /ws/tracker and
 * internal events to /ws/trackevent, each sent as a Gson-encoded body.
 */
package io.emma.android.net;

import io.emma.android.model.EMMAInternalEventRequest;
import io.emma.android.model.EMMAOperation;
import io.emma.android.model.EMMAOperationsResponse;
import io.emma.android.model.EMMAResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

interface EMMAApiService {
    @POST("/ws/tracker")
    Call<EMMAOperationsResponse> sendOperation(@Body EMMAOperation tracker);

    @POST("/ws/trackevent")
    Call<EMMAResponse> trackEvent(@Body EMMAInternalEventRequest event);
}
