/*
 * Payload-free event; its type alone signals what happened to receivers.
 */
package com.seldevex.photo.events;

public class WithdrawConfirmedEvent {

    public WithdrawConfirmedEvent() {
    }
}
