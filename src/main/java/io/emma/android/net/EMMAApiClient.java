/*
 * Builds one Retrofit service over OkHttp and posts operations through it asynchronously. The
 * constructor adds an application interceptor that logs full bodies only in debug mode, and a
 * network interceptor that puts the apiUser and apiKey headers on each request. It also sets
 * 30-second read and connect timeouts and a Gson converter with a custom adapter for
 * EMMAInAppResponse. On KitKat and older it first asks Google Play services to update the security
 * provider. sendOperation reports each result to the given callback as either sent or failed.
 */
package io.emma.android.net;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.GsonBuilder;

import io.emma.android.interfaces.EMMAOperationStatusInterface;
import io.emma.android.model.EMMAInAppResponse;
import io.emma.android.model.EMMAOperation;
import io.emma.android.model.EMMAOperationsResponse;
import io.emma.android.utils.EMMALog;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class EMMAApiClient {
    private final EMMAApiService service;

    public EMMAApiClient(Context context, final String baseURL, final String apiUser, final String apiKey) {

        /*
        * Create an interceptor to log requests
        * */
        final HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Requests are only logged in debug mode
        final Interceptor loggingInterceptor = new Interceptor() {
            @Override
            public Response intercept(@NonNull Chain chain) throws IOException {
                // The flag is read on every request, so turning debug mode on or off later takes
                // effect without rebuilding the client.
                if (EMMALog.debugMode)
                    return logging.intercept(chain);
                else
                    return chain.proceed(chain.request());
            }
        };

        // Applies to KitKat and older; a missing TLSv1.2 or a Play services error is only logged,
        // and the client is still built.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            try {
                // The returned context is discarded; the call only checks whether TLSv1.2 is
                // available and logs if it is not.
                SSLContext.getInstance("TLSv1.2");
            } catch (NoSuchAlgorithmException e) {
                EMMALog.e(e.getMessage());
            }

            try {
                // installIfNeeded runs synchronously, so this constructor blocks until the
                // provider check or update finishes.
                ProviderInstaller.installIfNeeded(context.getApplicationContext());
            } catch (GooglePlayServicesRepairableException e) {
                EMMALog.e(e.getMessage());
            } catch (GooglePlayServicesNotAvailableException e) {
                EMMALog.e(e.getMessage());
            }
        }

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(loggingInterceptor)
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(@NonNull Chain chain) throws IOException {
                        Request original = chain.request();

                        // header() replaces any existing apiUser or apiKey value rather than
                        // adding a second one; the method and body are copied unchanged.
                        Request request = original.newBuilder()
                                .header("apiUser", apiUser)
                                .header("apiKey", apiKey)
                                .method(original.method(), original.body())
                                .build();

                        return chain.proceed(request);
                    }
                });

        // Dates in responses are parsed with the pattern yyyy-MM-dd HH:mm:ss, the same one
        // EMMATransmitObject uses for its timestamp. The endpoint paths start with "/", so they
        // resolve against the host root of baseURL, and any path in baseURL is dropped.
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(
                        GsonConverterFactory.create(
                                new GsonBuilder().registerTypeAdapter(EMMAInAppResponse.class, new InAppResponseAdapter())
                                        .setDateFormat("yyyy-MM-dd HH:mm:ss")
                                        .create()
                        ))
                .baseUrl(baseURL)
                .client(httpClient.build())
                .build();

        this.service = retrofit.create(EMMAApiService.class);
    }

    /**
     * synchronized only guards creating and enqueueing the call; Retrofit later runs the callback
     * on its callback executor, which on Android is the main thread, outside this lock.
     */
    public synchronized void sendOperation(final EMMAOperation operation, final EMMAOperationStatusInterface callback) {
        Call<EMMAOperationsResponse> call = service.sendOperation(operation);

        call.enqueue(new Callback<EMMAOperationsResponse>() {
            // For example, a body status of 404 still counts as sent, while 500 or 503 count as
            // failed.
            @Override
            public void onResponse(@NonNull Call<EMMAOperationsResponse> call, @NonNull retrofit2.Response<EMMAOperationsResponse> response) {
                // Retrofit gives a null body for non-2xx HTTP codes, and that case counts as failed;
                // status here is the body's field, not the HTTP code.
                if (response.body() != null && response.body().status < 500)
                    callback.onObjectsSent(response.body());
                else
                    callback.onObjectsFailed(); // no body, or a status of 500 or above
            }

            // Network errors, timeouts and response conversion errors all end here, and they are
            // reported as failed without passing on the throwable.
            @Override
            public void onFailure(@NonNull Call<EMMAOperationsResponse> call, @NonNull Throwable t) {
                EMMALog.d("Error processing operation call");
                callback.onObjectsFailed();
            }
        });

    }
}
