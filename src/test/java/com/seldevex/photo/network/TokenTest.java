/*
 * Checks that Token saves a token pair, reports signed in, and clears it to signed out, and that
 * an access token on its own does not count as signed in.
 */
package com.seldevex.photo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seldevex.photo.utils.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenTest {

    @Test
    public void savedPairSignsInAndClearingSignsOut() {
        Token.saveToken("access-1", "refresh-1");
        assertTrue(Token.hasToken());
        assertEquals("access-1", Token.accessToken());
        assertEquals("refresh-1", Token.refreshToken());

        Token.clearToken();
        assertFalse(Token.hasToken());

        // Written straight under the "accessToken" preference key, bypassing saveToken; with no
        // refresh token beside it, hasToken must stay false.
        SharedPreferences.environment().put("accessToken", "access-2");
        assertFalse("an access token alone is signed out", Token.hasToken());
    }
}
