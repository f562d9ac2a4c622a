/*
 * Callback for when a cache-frame creation request has finished.
 */
package com.jalnoren.listeners;

public interface CreateCacheFrameListener {

    void onCreateComplete();
}
