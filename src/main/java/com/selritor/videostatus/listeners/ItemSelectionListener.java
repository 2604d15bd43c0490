package com.selritor.videostatus.listeners;

/**
 * Told which entry of a list was picked, and where it stands.
 */
public interface ItemSelectionListener
{
    void onItemSelected(Object item, int position);
}
