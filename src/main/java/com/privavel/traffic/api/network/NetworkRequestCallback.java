package com.privavel.traffic.api.network;

import com.squareup.okhttp.Callback;

/**
 * Description:http callback
 */

public interface NetworkRequestCallback extends Callback {
}
