// Stand-in for the in-app billing helper's setup-finished listener (obfuscated name).
package com.b.a.a.a;

public interface f {
    void a(h result);
}
