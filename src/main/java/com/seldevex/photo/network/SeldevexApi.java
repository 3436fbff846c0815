/*
 * Retrofit interface for the mobile v1 REST endpoints: registration and authorization, password
 * recovery, profile and device settings, payouts, tasks, result lists and statistics, and action
 * confirmation. Each method returns a Call that the caller executes or enqueues. Typed endpoints
 * wrap their payload in BaseResponse<T>, while the rest return a raw ResponseBody for the caller
 * to read. JSON bodies carry an explicit Content-Type header, and form endpoints use
 * @FormUrlEncoded with @Field parameters.
 */
package com.seldevex.photo.network;

import com.seldevex.photo.network.beans.AuthorizationData;
import com.seldevex.photo.network.beans.ForgotPasswordData;
import com.seldevex.photo.network.beans.Photo;
import com.seldevex.photo.network.beans.ProfileStatistics;
import com.seldevex.photo.network.beans.RegistrationData;
import com.seldevex.photo.network.beans.Survey;
import com.seldevex.photo.network.beans.SurveyResult;
import com.seldevex.photo.network.beans.Task;
import com.seldevex.photo.network.beans.Tokens;
import com.seldevex.photo.network.beans.Transaction;
import com.seldevex.photo.network.beans.UserProfile;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface SeldevexApi {

    /**
     * The body object is serialized by whatever converter the service was built with.
     */
    @Headers({"Content-Type: application/json"})
    @POST("mobile/v1/register")
    Call<BaseResponse<UserProfile>> registerAccount(@Body RegistrationData registrationData);

    @Headers({"Content-Type: application/json"})
    @POST("mobile/v1/authorize")
    Call<BaseResponse<Tokens>> authorize(@Body AuthorizationData authorizationData);

    /**
     * A form-encoded overload on the same path as authorize. TokenAuthenticator calls it with
     * grantType "refreshToken" to trade the stored refresh token for a new token pair.
     */
    @FormUrlEncoded
    @POST("mobile/v1/authorize")
    Call<BaseResponse<Tokens>> authorize(
            @Field("grantType") String grantType,
            @Field("refreshToken") String refreshToken,
            @Field("deviceId") String deviceId);

    /**
     * Each key of the map becomes a field of the JSON request body exactly as given.
     */
    @Headers({"Content-Type: application/json"})
    @POST("mobile/v1/verifyEmail")
    Call<ResponseBody> verifyEmail(@Body Map<String, String> verificationData);

    @Headers({"Content-Type: application/json"})
    @POST("mobile/v1/forgotPassword")
    Call<ResponseBody> forgotPassword(@Body ForgotPasswordData forgotPasswordData);

    @Headers({"Content-Type: application/json"})
    @POST("mobile/v1/resetPassword")
    Call<ResponseBody> resetPassword(@Body Map<String, String> resetPasswordData);

    /**
     * Sends the device token as a form field; unregisterDevice removes it again by placing the
     * same token in the path.
     */
    @FormUrlEncoded
    @POST("mobile/v1/profile/device")
    Call<ResponseBody> registerDevice(@Field("token") String deviceToken);


    @DELETE("mobile/v1/profile/device/{token}")
    Call<ResponseBody> unregisterDevice(@Path("token") String deviceToken);

    /**
     * The map of booleans is sent as a JSON object.
     */
    @Headers({"Content-Type: application/json"})
    @POST("mobile/v1/profile/acceptGdpr")
    Call<ResponseBody> gdpr(@Body Map<String, Boolean> status);


    /**
     * Updates the payout address named by the form field; the reply comes back as a raw body, as
     * it does for the email variant below.
     */
    @FormUrlEncoded
    @POST("mobile/v1/profile/changeEthereumAddress")
    Call<ResponseBody> changeEthereumAddress(@Field("ethereumAddress") String ethereumAddress);

    @FormUrlEncoded
    @POST("mobile/v1/profile/changePaypalEmail")
    Call<ResponseBody> changePayPalAddress(@Field("email") String email);

    /**
     * A PATCH with a form body that changes only the name field of the profile.
     */
    @FormUrlEncoded
    @PATCH("mobile/v1/profile")
    Call<ResponseBody> changeName(@Field("name") String name);


    /**
     * Requests a payout through the named provider, and the reply lists the resulting
     * transactions.
     */
    @FormUrlEncoded
    @POST("mobile/v1/profile/withdraw")
    Call<BaseResponse<List<Transaction>>> withdraw(@Field("provider") String provider);


    @GET("mobile/v1/profile")
    Call<BaseResponse<UserProfile>> profile();

    /**
     * Posts a map from a key to lists of task ids and receives Task objects in return.
     */
    @Headers({"Content-Type: application/json"})
    @POST("mobile/v1/tasks/stats")
    Call<BaseResponse<List<Task>>> tasksStats(@Body Map<String, List<String>> tasksIds);


    /**
     * This shares its path with tasks(), but with lat, lng and radius set it is typed to return
     * task ids as strings rather than Task objects.
     */
    @GET("mobile/v1/tasks")
    Call<BaseResponse<List<String>>> nearbyTasks(@Query("lat") double latitude, @Query("lng") double longitude, @Query("radius") double radius);

    /**
     * Without query parameters, the same path is typed to return full Task objects.
     */
    @GET("mobile/v1/tasks")
    Call<BaseResponse<List<Task>>> tasks();

    @GET("mobile/v1/profile/transactions")
    Call<BaseResponse<List<Transaction>>> transactions();

    /**
     * Retrofit fills {id} from transactionId and URL-encodes it.
     */
    @GET("mobile/v1/profile/transactions/{id}")
    Call<BaseResponse<Transaction>> transaction(@Path("id") String transactionId);

    @Headers({"Content-Type: application/json"})
    @POST("mobile/v1/results/surveys")
    Call<ResponseBody> submitSurvey(@Body SurveyResult surveyResult);

    /**
     * A PUT that replaces the result of an existing survey, found by id, while submitSurvey posts
     * a new one.
     */
    @Headers({"Content-Type: application/json"})
    @PUT("mobile/v1/results/surveys/{id}")
    Call<ResponseBody> fixSurvey(@Path("id") String surveyId, @Body SurveyResult surveyResult);

    /**
     * The type filters the list; if type is null, Retrofit leaves the query parameter out.
     */
    @GET("mobile/v1/results/surveys")
    Call<BaseResponse<List<Survey>>> surveys(@Query("type") String type);

    @GET("mobile/v1/results/surveys/{id}")
    Call<ResponseBody> survey(@Path("id") String surveyId);



    /**
     * A paged listing: offset and limit pick the page, and startDate and endDate, sent as longs,
     * bound the time range. For example, offset 20 with limit 10 asks for the third page of ten.
     */
    @GET("mobile/v1/results/photos")
    Call<BaseResponse<List<Photo>>> photos(@Query("type") String type,
                                           @Query("offset") int offset,
                                           @Query("limit") int limit,
                                           @Query("startDate") long startDate,
                                           @Query("endDate") long endDate);

    /**
     * Takes the same parameters as photos but on the videos path, and its items are also parsed as
     * Photo.
     */
    @GET("mobile/v1/results/videos")
    Call<BaseResponse<List<Photo>>> videos(@Query("type") String type,
                                           @Query("offset") int offset,
                                           @Query("limit") int limit,
                                           @Query("startDate") long startDate,
                                           @Query("endDate") long endDate);



    /**
     * Statistics for a date range given as two longs; the videos and surveys variants below take
     * the same range.
     */
    @GET("mobile/v1/results/photos/stats")
    Call<BaseResponse<ProfileStatistics>> photosStatistics(@Query("startDate") long startDate, @Query("endDate") long endDate);


    @GET("mobile/v1/results/videos/stats")
    Call<BaseResponse<ProfileStatistics>> videosStatistics(@Query("startDate") long startDate,
                                                   @Query("endDate") long endDate);

    @GET("mobile/v1/results/surveys/stats")
    Call<BaseResponse<ProfileStatistics>> surveysStatistics(@Query("startDate") long startDate,
                                                   @Query("endDate") long endDate);


    /**
     * A general confirmation call whose map entries are sent as fields of a JSON body.
     */
    @Headers({"Content-Type: application/json"})
    @POST("mobile/v1/confirmAction")
    Call<ResponseBody> confirmAction(@Body Map<String, String> data);
}
