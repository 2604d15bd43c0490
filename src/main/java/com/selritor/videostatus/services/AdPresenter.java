package com.selritor.videostatus.services;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the callback that each screen registered, so that Downloader's results reach the screen
 * that asked for them, and none after it unregistered.
 */
public class AdPresenter
{
    private static AdPresenter instance;
    private final Map<Context, ApiCallback> callbacks = new HashMap<>();

    public static synchronized AdPresenter getInstance()
    {
        if (instance == null)
            instance = new AdPresenter();
        return instance;
    }

    public void register(Context context, ApiCallback callback)
    {
        callbacks.put(context, callback);
    }

    public void unregister(ApiCallback callback)
    {
        callbacks.values().remove(callback);
    }

    public ApiCallback getCallback(Context context)
    {
        return callbacks.get(context);
    }
}
