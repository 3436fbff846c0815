/*
 * Unit tests of how the reply envelope is parsed: JSON with a "status" field is read through
 * ResponseDeserializer into a status, data, an error message or a map of validation messages.
 */
package com.seldevex.photo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.seldevex.photo.network.beans.Tokens;

import org.junit.Test;

import java.lang.reflect.Type;

/** The reply envelope as the app's Gson reads it: ResponseDeserializer over the BaseResponse hierarchy. */
public class ResponseParsingTest {

    /**
     * A type hierarchy adapter also applies to every subclass of BaseResponse, not only to the
     * base type.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(BaseResponse.class, new ResponseDeserializer<>())
            .create();
    /**
     * The TypeToken keeps the Tokens type argument, which the deserializer needs in order to read
     * "data" as Tokens.
     */
    private final Type tokensReply = new TypeToken<BaseResponse<Tokens>>() {}.getType();

    @Test
    public void statusMapsSuccessFailAndAnythingElse() {
        // Status matching is shown here for "Success" with a capital letter and "error" in
        // lowercase.
        BaseResponse<Tokens> ok = gson.fromJson(
                "{\"status\":\"Success\",\"data\":{\"accessToken\":{\"token\":\"a1\"}}}", tokensReply);
        assertEquals(BaseResponse.Status.SUCCESS, ok.status());
        assertEquals("a1", ok.data().accessToken.token);

        BaseResponse<Tokens> error = gson.fromJson("{\"status\":\"error\",\"error\":\"down\"}", tokensReply);
        assertEquals(BaseResponse.Status.ERROR, error.status());
        assertEquals("down", error.error());
    }

    @Test
    public void failPayloadIsMovedOutOfDataIntoValidation() {
        // With status "fail", the fields under "data" become validation messages keyed by field
        // name, and data() returns null.
        BaseResponse<Tokens> fail = gson.fromJson(
                "{\"status\":\"fail\",\"data\":{\"password\":\"is wrong\"}}", tokensReply);
        assertEquals(BaseResponse.Status.VALIDATION_FAILURE, fail.status());
        assertNull(fail.data());
        assertEquals("is wrong", fail.validation().get("password"));
    }
}
