// Stand-in for the in-app billing helper's purchase (obfuscated name): d = SKU, g = developer
// payload. Billing never makes one; only a test's own call may.
package com.b.a.a.a;

public class j {
    public String d;
    public String g;

    public j(String sku, String developerPayload) {
        this.d = sku;
        this.g = developerPayload;
    }
}
