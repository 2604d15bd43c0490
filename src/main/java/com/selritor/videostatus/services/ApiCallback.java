package com.selritor.videostatus.services;

import com.android.volley.VolleyError;

/**
 * Receives what Downloader fetched, under the tag that the request was given.
 */
public interface ApiCallback
{
    void onEventReceived(String action, Object data);

    void onDownloadError(Exception error);

    void onDownloadFailed(String cause, VolleyError error, int responseCode);
}
