// Stand-in for Facebook Audience Network's Ad, under the obfuscated name the ad manager uses:
// a() is the ad's placement id.
package com.facebook.ads;

public interface a_2 extends Ad {
    String a();
}
