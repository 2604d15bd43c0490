package com.selritor.videostatus.model;

import java.io.Serializable;

/**
 * One video of the video API's list: where it plays from and what it is called.
 */
public class VideoItem implements Serializable
{
    private String url;
    private String title;

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }
}
