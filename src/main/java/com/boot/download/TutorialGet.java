package com.boot.download;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Form-encoded POST for the tutorial flag of one user.
 */
public interface TutorialGet {

    @FormUrlEncoded
    @POST("tutorial/select")
    Call<TutorialResponse> get(@Field("name") String name);
}
