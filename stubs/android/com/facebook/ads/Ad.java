// Stand-in for Facebook Audience Network's Ad (an ad service, not reached here).
package com.facebook.ads;

public interface Ad {
    void loadAd();

    void destroy();
}
