package com.boot.download;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Form-encoded POST of one robot's stats; every value is sent as a string.
 */
public interface StatsUpdate {

    @FormUrlEncoded
    @POST("stats/update")
    Call<StatsUpdateResponse> update(@Field("robot") String robot, @Field("rMotorTime") String rMotorTime, @Field("battery") String battery, @Field("temperature") String temperature, @Field("status") String status, @Field("extra1") String extra1, @Field("extra2") String extra2, @Field("extra3") String extra3, @Field("extra4") String extra4);
}
