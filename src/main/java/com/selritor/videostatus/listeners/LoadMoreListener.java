package com.selritor.videostatus.listeners;

/**
 * Told when a list has been scrolled to its end and may load its next page.
 */
public interface LoadMoreListener
{
    void onLoadMore();
}
