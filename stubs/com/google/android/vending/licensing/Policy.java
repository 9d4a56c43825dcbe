// Stand-in for the Google Play licensing library (not served by any registry): the reasons a licence check gives.
package com.google.android.vending.licensing;

public interface Policy {
    int NOT_LICENSED = 1;
    int RETRY = 2;
}
