package com.privavel.traffic.api.media.compress;

import java.io.File;

/**
 * Callbacks for one compression run; index is the tag given to Luban.with, so callers can match
 * results to their inputs.
 */
public interface OnCompressListener {
    /**
     * Fired when the compression is started, override to handle in your own code
     */
    void onStart();

    /**
     * Fired when a compression returns successfully, override to handle in your own code
     */
    void onSuccess(File file, int index);

    /**
     * Fired when a compression fails to complete, override to handle in your own code
     */
    void onError(Throwable e);
}
