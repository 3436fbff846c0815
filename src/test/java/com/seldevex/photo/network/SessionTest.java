/*
 * Robolectric tests of the session against the backend from TestHost. The first test obtains
 * tokens that are already expired, installs them with Api.setup, and checks that a profile call
 * still succeeds while Token ends up holding a new pair. The second test checks that a wrong
 * password comes back as a validation failure tied to the password field.
 */
package com.seldevex.photo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.seldevex.photo.TestHost;
import com.seldevex.photo.network.beans.AuthorizationData;
import com.seldevex.photo.network.beans.Tokens;
import com.seldevex.photo.network.beans.UserProfile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Rule
    public TestHost host = new TestHost();

    private Response<BaseResponse<Tokens>> signIn(String password) throws Exception {
        // A service built here with both extra arguments null, apart from Api.service(), carries
        // the password grant.
        return ServiceGenerator.createService(SeldevexApi.class, null, null)
                .authorize(new AuthorizationData().grantType("password").email(TestHost.EMAIL).password(password))
                .execute();
    }

    /** Job 19: an expired access token is refreshed on the 401 and the call goes through. */
    @Test
    public void expiredAccessTokenIsRefreshedOnUnauthorized() throws Exception {
        // A lifetime of 0 makes the token issued next already expired. The nonzero lifetime set
        // afterwards applies to tokens issued by the refresh.
        host.backend.setAccessTokenLifetime(0);
        Tokens expired = signIn(TestHost.PASSWORD).body().data();
        host.backend.setAccessTokenLifetime(60_000);
        Api.setup(expired.accessToken.token, expired.refreshToken.token);

        // This call must succeed even though the stored access token has expired, which can only
        // happen by way of a refresh.
        Response<BaseResponse<UserProfile>> profile = Api.service().profile().execute();

        assertTrue(profile.isSuccessful());
        assertEquals(TestHost.EMAIL, profile.body().data().email);
        // Both stored tokens must have been replaced, not only the access token.
        assertNotEquals(expired.accessToken.token, Token.accessToken());
        assertNotEquals(expired.refreshToken.token, Token.refreshToken());
        // A second call must succeed with the new pair.
        assertEquals(200, Api.service().profile().execute().code());
    }

    @Test
    public void wrongPasswordIsAValidationFailureWithItsField() throws Exception {
        Response<BaseResponse<Tokens>> reply = signIn("not-the-password");

        assertFalse(reply.isSuccessful());
        // A failed reply has no body; its error body goes through parseError into the same
        // envelope type.
        BaseResponse<?> failure = ServiceGenerator.parseError(reply.errorBody());
        assertEquals(BaseResponse.Status.VALIDATION_FAILURE, failure.status());
        assertEquals("Wrong email or password", failure.validation().get("password"));
    }
}
