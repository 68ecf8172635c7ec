// Stand-in for the in-app billing helper's inventory (obfuscated name): a = product details by
// SKU, b = purchases by SKU. The billing stand-in always answers with an empty one (unpaid).
package com.b.a.a.a;

import java.util.HashMap;
import java.util.Map;

public class i {
    public final Map<String, l> a = new HashMap<>();
    public final Map<String, j> b = new HashMap<>();
}
