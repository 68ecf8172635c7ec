package com.torletro.i.api;

import com.torletro.network2.TaskCallback;

/** Interface that must be implemented by callbacks of device info tasks. */
public interface DeviceInfoCallback extends TaskCallback {

}
