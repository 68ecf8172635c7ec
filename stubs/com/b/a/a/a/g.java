// Stand-in for the in-app billing helper's query-inventory-finished listener (obfuscated name).
package com.b.a.a.a;

public interface g {
    void a(h result, i inventory);
}
