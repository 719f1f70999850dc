package com.boot.download;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Form-encoded POST for the games and the robot's record of each, by robot name.
 */
public interface GameStatusAPI {

    @FormUrlEncoded
    @POST("game/status")
    Call<GameStatusResponse> downloadfile(@Field("robot") String robot);
}
