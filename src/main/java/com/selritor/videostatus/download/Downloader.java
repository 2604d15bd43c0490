/*
 * Fetches over HTTP through one Volley queue built lazily from the application context. loadPage
 * requests url?page=N and passes the body text on. start downloads raw bytes with FileRequest,
 * writes them into the download folder and passes the File on. For every success and failure, the
 * callback is looked up in AdPresenter by the starting Context only when the response arrives. A
 * screen that has unregistered by then hears nothing, and in that case a downloaded file is not
 * written either. Volley delivers responses on the main thread, so the file write runs there too.
 */
package com.selritor.videostatus.download;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.selritor.videostatus.config.AppConfig2;
import com.selritor.videostatus.services.AdPresenter;
import com.selritor.videostatus.services.ApiCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Fetches pages of the video list and video files over HTTP; the results go, on the main thread,
 * to the ApiCallback that AdPresenter holds for the asking Context.
 */
public class Downloader
{
    private static Downloader instance;
    /**
     * Built on first use and then shared by every later request.
     */
    private RequestQueue queue;

    public static synchronized Downloader getInstance()
    {
        if (instance == null)
            instance = new Downloader();
        return instance;
    }

    private RequestQueue getQueue(Context context)
    {
        // The application context keeps the long-lived queue from holding on to the Activity that
        // first asked.
        if (queue == null)
            queue = Volley.newRequestQueue(context.getApplicationContext());
        return queue;
    }

    /** The page's body reaches the callback as onEventReceived("VIDEO_LIST", body). */
    public void loadPage(final Context context, String url, int page)
    {
        // For url ".../videos/funny" and page 2 this requests ".../videos/funny?page=2"; the
        // caller gives the category in url.
        getQueue(context).add(new StringRequest(Request.Method.GET, url + "?page=" + page,
                body -> {
                    // Looked up at delivery rather than at request time, so only a screen still
                    // registered gets the page.
                    ApiCallback callback = AdPresenter.getInstance().getCallback(context);
                    if (callback != null)
                        callback.onEventReceived("VIDEO_LIST", body);
                },
                error -> failed(context, error)));
    }

    /**
     * Saves the file at url as categoryPosition + "_" + its last segment in the download folder,
     * then hands the file on under tag.
     */
    public void start(final Context context, String url, final String tag, int categoryPosition)
    {
        // For categoryPosition 3 and url ".../clip02.mp4" the name is "3_clip02.mp4". A url with
        // no '/' gives lastIndexOf -1, so the whole url is used after the prefix.
        final File file = AppConfig2.getInstance().getFile(categoryPosition + "_" + url.substring(url.lastIndexOf('/') + 1));
        getQueue(context).add(new FileRequest(url,
                data -> {
                    ApiCallback callback = AdPresenter.getInstance().getCallback(context);
                    // Without a callback the bytes are dropped and nothing is written.
                    if (callback == null)
                        return;
                    // Creates the download folder on the first save; the result is ignored, since
                    // the folder may already exist.
                    file.getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(data);
                    } catch (IOException e) {
                        // A write failure goes to onDownloadError and skips onEventReceived.
                        callback.onDownloadError(e);
                        return;
                    }
                    callback.onEventReceived(tag, file);
                },
                error -> failed(context, error)));
    }

    private void failed(Context context, VolleyError error)
    {
        // A missing message becomes the text "null". The status code is 0 when no HTTP response
        // came back, as with a refused connection.
        ApiCallback callback = AdPresenter.getInstance().getCallback(context);
        if (callback != null)
            callback.onDownloadFailed(String.valueOf(error.getMessage()), error,
                    error.networkResponse != null ? error.networkResponse.statusCode : 0);
    }

    /** A GET whose response is the body's bytes. */
    private static class FileRequest extends Request<byte[]>
    {
        private final Response.Listener<byte[]> listener;

        FileRequest(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener)
        {
            super(Method.GET, url, errorListener);
            this.listener = listener;
        }

        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response)
        {
            // The body is passed through unchanged; parseCacheHeaders lets Volley cache it by its
            // response headers.
            return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(byte[] data)
        {
            // Volley calls this on the main thread, which is where start's listener writes the
            // file.
            listener.onResponse(data);
        }
    }
}
