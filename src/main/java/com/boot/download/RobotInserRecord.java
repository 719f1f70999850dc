package com.boot.download;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Form-encoded POST that inserts the robot's record of one game.
 */
public interface RobotInserRecord {

    @FormUrlEncoded
    @POST("robot_record/insert")
    Call<RobotInsertResponse> downloadfile(@Field("robot") String robot, @Field("id") String id, @Field("gamedownload") String gamedownload, @Field("version") String version, @Field("bootloader") String bootloader, @Field("min") int min, @Field("max") int max);
}
