package com.selritor.videostatus.config;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.selritor.videostatus.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Settings that need the device: the screen, the ads setting, the download folder, messages and
 * the log.
 */
public class AppConfig2
{
    private static final String TAG = "VideoStatus";
    private static AppConfig2 instance;
    private final ArrayList<String> pendingLog = new ArrayList<>();

    public static synchronized AppConfig2 getInstance()
    {
        if (instance == null)
            instance = new AppConfig2();
        return instance;
    }

    public int getScreenHeight()
    {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * The app's ads setting, the bool resource show_ads; it holds for the banner (fullScreen
     * false) and any other ad alike.
     */
    public boolean shouldShowAds(Context context, boolean fullScreen)
    {
        return context.getResources().getBoolean(R.bool.show_ads);
    }

    /** The file of that name in the app's download folder on external storage. */
    public File getFile(String name)
    {
        return new File(new File(Environment.getExternalStorageDirectory(), "VideoStatus"), name);
    }

    public boolean isDownloaded(String name)
    {
        return getFile(name).exists();
    }

    public void showToast(Context context, String message)
    {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** Kept until the next flush. */
    public void logEvent(String event, String message)
    {
        pendingLog.add(event + ": " + message);
    }

    /** Kept until the next flush. */
    public void logError(Exception error)
    {
        pendingLog.add("Error: " + Log.getStackTraceString(error));
    }

    /** Writes what logEvent and logError kept to the Android log. */
    public void flush()
    {
        for (String entry : pendingLog)
            Log.i(TAG, entry);
        pendingLog.clear();
    }
}
