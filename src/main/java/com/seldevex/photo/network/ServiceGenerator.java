package com.seldevex.photo.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.seldevex.photo.R;
import com.seldevex.photo.SeldevexApplication;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds Retrofit services on the API base URL setting. A service built with an access token sends
 * the stored one with every request and refreshes it on a 401 through TokenAuthenticator; one built
 * without sends no Authorization header.
 */
public class ServiceGenerator {

    private static final Gson GSON = new GsonBuilder()
            .registerTypeHierarchyAdapter(BaseResponse.class, new ResponseDeserializer<>())
            .create();

    public static <S> S createService(Class<S> serviceClass, String accessToken, String refreshToken) {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        if (accessToken != null) {
            // read per request: a refresh saves new tokens without rebuilding this service
            client.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .header("Authorization", "Bearer: " + Token.accessToken())
                    .build()));
            client.authenticator(new TokenAuthenticator());
        }

        return new Retrofit.Builder()
                .baseUrl(baseUrl())
                .client(client.build())
                .addConverterFactory(GsonConverterFactory.create(GSON))
                .build()
                .create(serviceClass);
    }

    /**
     * The envelope of an error reply, read as the services read replies: a "fail" reply gives
     * its validation details. Null when the body is not such an envelope.
     */
    public static BaseResponse<?> parseError(ResponseBody body) {
        try {
            return body == null ? null : GSON.fromJson(body.string(), BaseResponse.class);
        } catch (IOException | RuntimeException notAnEnvelope) {
            return null;
        }
    }

    public static String baseUrl() {
        return SeldevexApplication.sharedInstance().getString(R.string.api_base_url);
    }
}
