/*
 * Models the envelope of every API reply: a status string, an error message, a map of validation
 * messages read from the "fail" key, and a typed data payload. Lombok generates fluent accessors,
 * but status() is written by hand to turn the raw string into Status.
 */
package com.seldevex.photo.network;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true, chain = true)
public class BaseResponse<T> implements Serializable {
    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("error")
    private String error;

    @SerializedName("fail")
    private Map<String, String> validation;

    @Expose
    @SerializedName("data")
    private T data;

    enum Status {
        SUCCESS, VALIDATION_FAILURE, ERROR;
    }

    /**
     * The match ignores case: "success" gives SUCCESS, "fail" gives VALIDATION_FAILURE, and any
     * other value, such as "error", gives ERROR. A null status throws a NullPointerException.
     */
    public Status status() {
        if (status.equalsIgnoreCase("success")) {
            return Status.SUCCESS;
        } else if (status.equalsIgnoreCase("fail")) {
            return Status.VALIDATION_FAILURE;
        }
        return Status.ERROR;
    }
}
