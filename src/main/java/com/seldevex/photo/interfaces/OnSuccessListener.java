/*
 * A single callback with no arguments, called when an operation succeeds.
 */
package com.seldevex.photo.interfaces;

public interface OnSuccessListener {
    void onSuccess();
}
