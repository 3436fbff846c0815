/*
 * Payload-free event whose type alone tells a receiver what happened.
 */
package com.seldevex.photo.events;

public class EthereumAddressChangeConfirmedEvent {

    public EthereumAddressChangeConfirmedEvent() {

    }
}
