// Stand-in for the in-app billing helper's result (obfuscated name): a = response code (0 is
// success), b = message; a() is success, b() failure.
package com.b.a.a.a;

public class h {
    public int a;
    public String b;

    public h(int response, String message) {
        this.a = response;
        this.b = message;
    }

    public boolean a() {
        return a == 0;
    }

    public boolean b() {
        return !a();
    }

    @Override
    public String toString() {
        return "IabResult: " + b + " (response " + a + ")";
    }
}
