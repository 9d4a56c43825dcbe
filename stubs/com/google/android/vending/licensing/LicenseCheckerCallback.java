// Stand-in for the Google Play licensing library (not served by any registry): answer of a licence check.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    int ERROR_NOT_MARKET_MANAGED = 3;

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
