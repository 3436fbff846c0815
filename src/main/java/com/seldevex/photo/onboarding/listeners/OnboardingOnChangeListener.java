/*
 * Callback for a page change, given the old and new page.
 */
package com.seldevex.photo.onboarding.listeners;

public interface OnboardingOnChangeListener {

    void onPageChanged(int fromPage, int toPage);

}
