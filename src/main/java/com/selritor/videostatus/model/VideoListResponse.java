package com.selritor.videostatus.model;

import java.util.ArrayList;

/**
 * One page of the video API's list, as Gson reads it.
 */
public class VideoListResponse
{
    private ArrayList<VideoItem> videos;

    public ArrayList<VideoItem> getVideos()
    {
        return videos;
    }
}
