// Stand-in for Facebook Audience Network's AdListener, under the obfuscated name the ad manager
// uses: a(ad) impression logged, a(ad, error) load failed, b(ad) loaded, b() ad closed.
package com.facebook.ads;

public interface d {
    void a(a_2 ad);

    void a(a_2 ad, c error);

    void b(a_2 ad);

    void b();
}
