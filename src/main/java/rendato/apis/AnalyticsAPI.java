/*
 * Declares the form-encoded POST to analytics/insert; the elapsed argument is sent under the field
 * name total, and the reply body is read as a String.
 */
package rendato.apis;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface AnalyticsAPI {

    @FormUrlEncoded
    @POST("analytics/insert")
    Call<String> analytics_api(@Field("user") String user, @Field("game") String game, @Field("type") String type, @Field("total") String elapsed,
                               @Field("value") String value);

}
