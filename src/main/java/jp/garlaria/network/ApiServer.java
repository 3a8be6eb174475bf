/*
 * Declares the endpoints of the main API, which ApiClient.server() turns into a proxy. All but one
 * are form-encoded POSTs relative to the base URL; they send a shared parameter map plus named
 * fields and emit one Response holding a Gson-parsed entity. Because the Observables carry a
 * Response rather than the entity, an HTTP error status arrives in onNext with a null body instead
 * of in onError. That is why the boot code checks body() for null.
 */
package jp.garlaria.network;

import io.reactivex.Observable;

import java.util.Map;

import jp.garlaria.models.AdInfoEntity;
import jp.garlaria.models.AppLogEntity;
import jp.garlaria.models.AppStatusEntity;
import jp.garlaria.models.ContentsTimesEntity;
import jp.garlaria.models.ContentsUrlEntity;
import jp.garlaria.models.CouponCheckEntity;
import jp.garlaria.models.DeviceEntity;
import jp.garlaria.models.PopupInfoEntity;
import jp.garlaria.models.PopupUserEntity;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ApiServer {

    @FormUrlEncoded
    @POST("setDevice")
    Observable<Response<DeviceEntity>> requestSetDevice(
            @FieldMap Map<String, String> parameters);

    /**
     * contents_id is sent next to the map entries; both boot flows pass an empty string for it.
     */
    @FormUrlEncoded
    @POST("getMainteVup")
    Observable<Response<AppStatusEntity>> requestGetMainteVup(
            @FieldMap Map<String, String> parameters,
            @Field("contents_id") String contentsId);

    @FormUrlEncoded
    @POST("getContentsTimes")
    Observable<Response<ContentsTimesEntity>> requestGetContentsTimes(
            @FieldMap Map<String, String> parameters);

    /**
     * The reply's content_file is parsed by the first-boot flow as a full URL, and its directory
     * becomes the base URL for the download below.
     */
    @FormUrlEncoded
    @POST("getContentsUrl")
    Observable<Response<ContentsUrlEntity>> requestGetContentsUrl(
            @FieldMap Map<String, String> parameters,
            @Field("contents_id") String contentsId);

    /**
     * The only GET and the only raw reply. The value becomes the whole relative path, URL-encoded
     * by default, and the body stays an unparsed ResponseBody so it can be written to storage.
     */
    @GET("{contents}")
    Observable<Response<ResponseBody>> requestDownloadStaticContents(
            @Path("contents") String contentsId);

    @FormUrlEncoded
    @POST("getAdInfo")
    Observable<Response<AdInfoEntity>> requestGetAdInfo(
            @FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("getCouponCheck")
    Observable<Response<CouponCheckEntity>> requestGetCouponCheck(
            @FieldMap Map<String, String> parameters);

    @FormUrlEncoded
    @POST("getPopupInfo")
    Observable<Response<PopupInfoEntity>> requestGetPopupInfo(
            @FieldMap Map<String, String> parameters);

    /**
     * Both named fields go into the form together with the map, so the server gets the popup
     * schedule next to the default parameters.
     */
    @FormUrlEncoded
    @POST("getPopupUser")
    Observable<Response<PopupUserEntity>> requestGetPopupUser(
            @FieldMap Map<String, String> parameters,
            @Field("contents_id") String contentsId,
            @Field("popup_schedule_id") String popupScheduleId);

    /**
     * The four named fields are sent with the shared map in one form body.
     */
    @FormUrlEncoded
    @POST("setAppLog")
    Observable<Response<AppLogEntity>> requestSetAppLog(
            @FieldMap Map<String, String> parameters,
            @Field("contents_id") String contentsId,
            @Field("log_type") String logType,
            @Field("log_message") String logMessage,
            @Field("regist_date") String registDate);
}
