package com.boot.download;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Form-encoded POST that marks one user's tutorial as done.
 */
public interface TutorialUpdate {

    @FormUrlEncoded
    @POST("tutorial/update")
    Call<TutorialResponse> update(@Field("name") String name);
}
