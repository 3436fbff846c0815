/*
 * Callback for leaving past the left end.
 */
package com.seldevex.photo.onboarding.listeners;

public interface OnboardingOnLeftOutListener {

    void onLeftOut();

}
