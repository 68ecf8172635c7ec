// Stand-in for Facebook Audience Network's Ad: an ad of any kind.
package com.facebook.ads;

public interface Ad {
}
