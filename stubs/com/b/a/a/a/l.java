// Stand-in for the in-app billing helper's product details (obfuscated name): d = price text.
package com.b.a.a.a;

public class l {
    public String d;

    public l(String price) {
        this.d = price;
    }
}
