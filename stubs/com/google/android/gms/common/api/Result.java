// Stand-in for Play services' common.api.Result: an answer that carries its Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
