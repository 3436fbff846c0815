/*
 * Callback for leaving past the right end.
 */
package com.seldevex.photo.onboarding.listeners;

public interface OnboardingOnRightOutListener {

    void onRightOut();

}
