/*
 * Declares a form-encoded POST to user_properties/select that sends an email and a robot id and
 * parses the reply into ParameterAPIResponse.
 */
package rendato.apis;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ParameterAPI {

    @FormUrlEncoded
    @POST("user_properties/select")
    Call<ParameterAPIResponse> get_parameter(@Field("vEmailId") String parentemailid,
                                             @Field("vRobotId") String robotid);



}
