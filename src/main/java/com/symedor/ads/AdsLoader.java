/*
 * Declares only the callback through which a loaded AdsApp reaches a listener.
 */
package com.symedor.ads;

public interface AdsLoader {
    interface AdsLoaderListener {
        void successAds(AdsApp app);
    }
}
