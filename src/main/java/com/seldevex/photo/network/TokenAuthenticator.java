/*
 * An OkHttp authenticator that answers an authentication challenge by retrying the failed request
 * with a new bearer token. refreshToken is synchronized, so concurrent failures are handled one at
 * a time. The refresh token is exchanged through a service built with null tokens only when the
 * failed request carried the current access token. If no tokens are stored or the exchange fails,
 * the tokens are cleared, the shared service is dropped and the app restarts at the splash screen.
 */
package com.seldevex.photo.network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.seldevex.photo.SeldevexApplication;
import com.seldevex.photo.SplashActivity;
import com.seldevex.photo.network.beans.Tokens;
import com.seldevex.photo.utils.DeviceUtils;

import java.io.IOException;

import javax.annotation.Nullable;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class TokenAuthenticator implements Authenticator {

    private synchronized Request refreshToken(final Response response) throws IOException {
        if (!Token.hasToken()) {
            Api.setup(null, null);
            Token.clearToken();
            restart();
            return null;
        }

        // The header that was sent is compared with the stored token. If another thread has
        // already saved token "B" while this request carried "Bearer: A", the request is simply
        // resent with "Bearer: B", with no second refresh.
        if (!response.request().header("Authorization").equals("Bearer: " + Token.accessToken())) {
            return response.request().newBuilder()
                    .header("Authorization", "Bearer: " + Token.accessToken())
                    .build();
        }

        // execute() blocks this thread until the refresh reply arrives, and the lock is held the
        // whole time, so other failing requests wait here.
        retrofit2.Response<BaseResponse<Tokens>> tokenResponse =
                ServiceGenerator.createService(SeldevexApi.class, null, null)
                        .authorize("refreshToken", Token.refreshToken(), DeviceUtils.getGSFID(SeldevexApplication.sharedInstance())).execute();
        if (!tokenResponse.isSuccessful()) {
            Api.setup(null, null);
            Token.clearToken();
            restart();
            return null;
        }
        // The new pair is saved before the retry, so the header check above lets any waiting
        // request reuse it.
        Tokens tokens = tokenResponse.body().data();
        String token = tokens.accessToken.token;
        Token.saveToken(token, tokens.refreshToken.token);
        return response.request().newBuilder()
                .header("Authorization", "Bearer: " + token)
                .build();
    }

    @Nullable
    @Override
    public Request authenticate(final Route route, final Response response) throws IOException {
        // Returning null tells OkHttp to give up and deliver the failed response, while a Request
        // makes it retry with that request.
        return refreshToken(response);
    }

    // Schedules the splash screen to relaunch shortly and kills the process.
    private void restart() {
        Intent mStartActivity = new Intent(SeldevexApplication.sharedInstance(), SplashActivity.class);
        // NEW_TASK is required to start an activity from the application context, and combined
        // with CLEAR_TASK it discards the existing back stack.
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent mPendingIntent = PendingIntent.getActivity(SeldevexApplication.sharedInstance().getBaseContext(), 0, mStartActivity, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) SeldevexApplication.sharedInstance().getBaseContext().getSystemService(Context.ALARM_SERVICE);
        // The alarm fires 100 ms from now, after System.exit(2) has ended this process, so the
        // splash screen starts in a fresh process.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(2);
    }
}
