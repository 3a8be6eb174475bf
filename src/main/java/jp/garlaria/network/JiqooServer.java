/*
 * Declares Retrofit endpoints for login-id lookup, favorites, shop and option data, withdrawal,
 * and coupon-use registration and deletion. Each call returns an RxJava Observable of the raw
 * Response, so a non-2xx reply arrives as a Response with a null body instead of as an error. GET
 * calls pass query parameters, the form posts send field maps, and the JSON posts send a HashMap
 * body with explicit JSON headers.
 */
package jp.garlaria.network;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

import jp.garlaria.models.CommonColaboEntity;
import jp.garlaria.models.FavoriteDestroyEntity;
import jp.garlaria.models.FavoriteEntity;
import jp.garlaria.models.LoginJiqooEntity;
import jp.garlaria.models.OptDataEntity;
import jp.garlaria.models.ShopEntity;
import jp.garlaria.models.WithdrawalEntity;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface JiqooServer {

    /**
     * The query key differs from the parameter name: the stored app id is sent as imanaraID.
     */
    @GET("apps/fetch_login_jiqoo.php")
    Observable<Response<LoginJiqooEntity>>requestGetLoginJiqooID(@Query("imanaraID")String app_id);

    @GET("apps/favorite/list.php")
    Observable<Response<FavoriteEntity>>requestGetFavoritList(@Query("user_id")String user_id);

    @FormUrlEncoded
    @POST("apps/shop/get_shop.php")
    Observable<Response<ShopEntity>> requestGetShop(@FieldMap Map<String, String> defaultParam, @FieldMap Map<String,Object> params);

    /**
     * The map body is serialized by Retrofit's converter, and the headers declare JSON for both
     * the request and the reply.
     */
    @Headers({"Accept: application/json", "Content-type: application/json"})
    @POST("apps/favorite/destroy.php")
    Observable<Response<FavoriteDestroyEntity>> requestDeleteFavorite(@Body HashMap<String, Object> params);

    @FormUrlEncoded
    @POST("apps/shop/get_opt_data.php")
    Observable<Response<OptDataEntity>>requestGetOptData(@FieldMap Map<String, String> defaultParam);

    @Headers({"Accept: application/json", "Content-type: application/json"})
    @POST("apps/delete_withdrawal_jiqoo.php")
    Observable<Response<WithdrawalEntity>> requestWithdrawal(@Body HashMap<String, Object> params);

    @Headers({"Accept: application/json", "Content-type: application/json"})
    @POST("apps/colabo/use_regist.php")
    Observable<Response<CommonColaboEntity>> requestRegistUseColabo(@Body HashMap<String, Object> params);

    @Headers({"Accept: application/json", "Content-type: application/json"})
    @POST("apps/colabo/use_delete.php")
    Observable<Response<CommonColaboEntity>> requestDeleteUseColabo(@Body HashMap<String, Object> params);
}
