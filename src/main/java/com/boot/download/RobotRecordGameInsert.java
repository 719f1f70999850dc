package com.boot.download;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Form-encoded POST that updates the robot's record of one game, image fields included.
 */
public interface RobotRecordGameInsert {

    @FormUrlEncoded
    @POST("robot_record/update")
    Call<RobotRecordGameInsertResponse> downloadfile(@Field("robot") String robot, @Field("id") String id, @Field("version") String version, @Field("gamedownload") String gamedownload, @Field("bootloader") String bootloader, @Field("min") int min, @Field("max") int max, @Field("imagename") String imagename, @Field("imagecount") int imagecount);
}
