// Stand-in for the in-app billing helper's service connection (obfuscated name d$1). When the
// Play billing service is bound, setup finishes successfully; no purchase is ever reported, so
// the helper answers unpaid.
package com.b.a.a.a;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class d$1 implements ServiceConnection {
    private final d helper;
    private final f listener;

    public d$1(d helper, f listener) {
        this.helper = helper;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (helper.d) {
            return;
        }
        helper.c("Billing service connected.");
        helper.c = true;
        if (listener != null) {
            listener.a(new h(0, "Setup successful."));
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        helper.c("Billing service disconnected.");
        helper.i = null;
    }
}
