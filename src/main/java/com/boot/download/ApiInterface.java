package com.boot.download;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Form-encoded POST asking for the newest download of one game for the user's robot; the path is relative to ApiClient's host.
 */
public interface ApiInterface {

    @FormUrlEncoded
    @POST("game/download")
    Call<DownloadResponse> downloadfile(@Field("user") String user, @Field("password") String password, @Field("version") String version, @Field("gameId") String gameId, @Field("robotId") String robotId);
}
