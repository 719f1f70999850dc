/*
 * Declares the login and app-configuration form POSTs. Both paths start with a slash, so Retrofit
 * resolves them from the host root rather than under any base path. appConfiguration is typed
 * Call<Object>, which leaves the shape of its reply to the converter.
 */
package rendato.apis;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface mikoAPIInterface {

    @FormUrlEncoded
    @POST("/graphapi/game/WS/parent_login")
    Call<LoginResponseModel> loginAPI(@Field("vEmail") String email, @Field("vPassword") String vPassword,
                                      @Field("vDevice_Token") String vDevice_Token, @Field("vflag") String vflag);


    @FormUrlEncoded
    @POST("/graphapi/game/WS/app_configuration")
    Call<Object> appConfiguration(@Field("vEmail") String email, @Field("APIKEY1") String apiKey);

}
