/*
 * Each call builds a fresh AdConsentHelper and returns its stored EU consent answer, so nothing is
 * cached here.
 */
package util;

import android.content.Context;

import app.absence.AdConsentHelper;

/**
 * Whether analytics events may be sent: only when the user gave the (EU) consent that
 * AdConsentHelper stores; with nothing stored they are not sent.
 */
public class AnalyticsConsent {

    public static boolean isAllowed(Context context) {
        return new AdConsentHelper().hasEuConsent(context);
    }
}
