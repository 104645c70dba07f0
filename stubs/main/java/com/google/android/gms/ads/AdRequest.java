// Stand-in for the ad service's AdRequest: an empty request, since nothing is fetched here.
package com.google.android.gms.ads;

public final class AdRequest {

    static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
