package com.torletro.i.api;

import com.torletro.network2.TaskCallback;

/** Interface that must be implemented by callbacks of notices tasks. */
public interface NoticeCallback extends TaskCallback {
}
