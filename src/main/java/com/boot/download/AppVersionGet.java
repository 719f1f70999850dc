package com.boot.download;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Form-encoded POST for the newest version of one app package.
 */
public interface AppVersionGet {

    @FormUrlEncoded
    @POST("app_version/select")
    Call<AppVersionReponse> get(@Field("package") String package_name);
}
