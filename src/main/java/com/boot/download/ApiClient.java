/*
 * Builds Retrofit service proxies for a backend whose hostname is set at runtime, using Gson to
 * turn JSON into objects. setHost must run before createService or getClient, because both read
 * the static builder that setHost creates. createService puts together an OkHttpClient with an
 * optional Authorization header, 25-second timeouts and up to three attempts per request, then
 * attaches it to the shared Retrofit builder.
 */
package com.boot.download;

import com.rendato.arya.comm.utils.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {


    /**
     * Path appended after the hostname; its trailing slash lets Retrofit resolve relative endpoint
     * paths beneath it.
     */
    public static final String URL = "graphapi/game/WS/orientdb/";

    /**
     * Created only by setHost and null until then; createService and getClient both dereference
     * it.
     */
    public static Retrofit.Builder builder;
    public static String HOSTNAME = "";
    public static String HOSTNAME1 = "";

    /**
     * Cached by getClient on first use, so a later setHost does not change what getClient returns.
     */
    private static Retrofit retrofit = null;


    /**
     * Shared base whose interceptors are copied into each client that createService builds.
     */
    private static OkHttpClient.Builder httpClient =
            new OkHttpClient.Builder();

    /**
     * Same as the two-argument form with no token, so no Authorization header is added.
     */
    public static <S> S createService(Class<S> serviceClass) {
        return createService(serviceClass, null);
    }

    /**
     * Builds a fresh OkHttpClient per call from the shared builder's interceptors, with 25 s read
     * and connect timeouts and a retry interceptor, on top of the current builder.
     */
    public static <S> S createService(
            Class<S> serviceClass, final String authToken) {
        Log.e("zz","authToken from createService :"+(authToken != null ? "<set>" : null));

        // header() replaces any Authorization value the request already carries instead of adding
        // a second one.
        if (authToken != null) {
            httpClient.interceptors().add(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {

                    Request original = chain.request();

                    // Request customization: add request headers
                    Request.Builder requestBuilder = original.newBuilder()
                            .header("Authorization", authToken)
                            .method(original.method(), original.body());

                    Request request = requestBuilder.build();
                    return chain.proceed(request);
                }
            });
        }
        // Counts every attempt, successful or not: at most 3 network calls per request.
        final int MAX_RETRY = 3;

        // newBuilder copies the shared builder's interceptors, and the retry interceptor is added
        // after them, so an Authorization interceptor runs first and every retry resends the
        // request that already has the header.
        OkHttpClient client =
                httpClient.build().newBuilder()
                        .readTimeout(25, TimeUnit.SECONDS)
                        .connectTimeout(25, TimeUnit.SECONDS)
                        .addInterceptor(new Interceptor() {
                            @Override
                            public okhttp3.Response intercept(Chain chain) throws IOException {
                                okhttp3.Request request = chain.request();
                                okhttp3.Response response = null;
                                boolean responseOK = false;
                                int tryCount = 0;
                                // Retry until a successful response or MAX_RETRY attempts
                                while (!responseOK && tryCount < MAX_RETRY) {
                                    try {
                                        response = chain.proceed(request);
                                        responseOK = response.isSuccessful();
                                        tryCount++;
                                        // The next attempt needs this response closed first.
                                        if (!responseOK && tryCount < MAX_RETRY) response.close();
                                    } catch (Exception e) {
                                        // Example: exceptions on attempts 1 and 2 are logged and
                                        // the loop goes on; an exception on attempt 3 makes
                                        // tryCount 3, which equals MAX_RETRY, so it is rethrown to
                                        // the caller.
                                        Log.d("intercept", "Request is not successful - " + tryCount);
                                        tryCount++;
                                        if (tryCount == MAX_RETRY) throw e;
                                    }
                                }
                                // After three unsuccessful HTTP responses, the third one is
                                // returned unclosed, and the caller sees its error status.
                                return response;
                            }
                        })
                        .build();

        // Uses whatever builder the latest setHost created, so a host change applies to services
        // created after it.
        Retrofit retrofit =
                builder
                        .client(client)
                        .build();
        return retrofit.create(serviceClass);
    }


    /**
     * Builds lazily from the builder without the custom client, so it has neither the timeouts nor
     * the retries set by createService.
     */
    public static Retrofit getClient() {
        if (retrofit == null) {
            retrofit = builder.build();
        }
        return retrofit;
    }

    /**
     * A hostname H gives the base URL H/graphapi/game/WS/orientdb/; Retrofit rejects a value that
     * does not form a valid HTTP URL.
     */
    public static void setHost(String hostname) {
        HOSTNAME = hostname;
        Log.e("ZZZ", "the base url is " + HOSTNAME + "/" + URL);
        builder =
                new Retrofit.Builder()
                        .baseUrl(HOSTNAME + "/" + URL)
                        .addConverterFactory(GsonConverterFactory.create());

    }


}
