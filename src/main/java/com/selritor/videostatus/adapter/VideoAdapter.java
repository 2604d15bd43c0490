/*
 * Feeds a RecyclerView from a list it holds rather than copies. The list is either VideoItems,
 * with null entries as loading rows, or saved file paths that all show one fixed title. In
 * category mode a scroll listener calls the LoadMoreListener once the last row is visible. It then
 * blocks further calls until the owner calls setLoaded after adding the next page and notifying
 * the adapter. Taps report the entry and its current adapter position to the
 * ItemSelectionListener.
 */
package com.selritor.videostatus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selritor.videostatus.R;
import com.selritor.videostatus.listeners.ItemSelectionListener;
import com.selritor.videostatus.listeners.LoadMoreListener;
import com.selritor.videostatus.model.VideoItem;

import java.util.ArrayList;

/**
 * The strip of videos: a category's VideoItems, whose end asks for the next page, or saved files
 * under one title. A null entry is the loading placeholder and shows a ProgressBar.
 */
public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * A null entry maps to TYPE_LOADING and any other entry to TYPE_VIDEO; onCreateViewHolder
     * picks the layout from this.
     */
    private static final int TYPE_VIDEO = 0;
    private static final int TYPE_LOADING = 1;

    private final LayoutInflater inflater;
    /**
     * The owner's own list, so entries it appends or removes show up once the adapter is notified.
     * The wildcard lets the category constructor pass Objects and the saved-file constructor pass
     * Strings.
     */
    private final ArrayList<?> entries;
    /**
     * Null in category mode, where each row shows its VideoItem's title instead. In saved-file
     * mode every row shows this same text.
     */
    private final String title;
    private ItemSelectionListener itemSelectionListener;
    private LoadMoreListener loadMoreListener;
    /**
     * Set when onLoadMore is called and cleared only by setLoaded, so further scroll events at the
     * end do not ask for the same page again.
     */
    private boolean loading;

    public VideoAdapter(Context context, ArrayList<Object> videos, RecyclerView recyclerView)
    {
        this.inflater = LayoutInflater.from(context);
        this.entries = videos;
        this.title = null;
        // Only this constructor adds the listener, so a saved-file strip never asks for more.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy)
            {
                // The cast assumes the RecyclerView was given a LinearLayoutManager.
                LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager();
                // With 10 entries the call fires when position 9 (10 - 1) is the last visible one;
                // it also needs a listener set and no request pending.
                if (!loading && loadMoreListener != null
                        && layoutManager.findLastVisibleItemPosition() == getItemCount() - 1)
                {
                    loading = true;
                    loadMoreListener.onLoadMore();
                }
            }
        });
    }

    /**
     * No scroll listener is added here, so a LoadMoreListener set on this adapter is never called.
     */
    public VideoAdapter(Context context, ArrayList<String> savedFiles, String title)
    {
        this.inflater = LayoutInflater.from(context);
        this.entries = savedFiles;
        this.title = title;
    }

    public void setItemSelectionListener(ItemSelectionListener listener)
    {
        this.itemSelectionListener = listener;
    }

    public void setLoadMoreListener(LoadMoreListener listener)
    {
        this.loadMoreListener = listener;
    }

    /** The page asked for has come: the end of the strip may ask again. */
    public void setLoaded()
    {
        loading = false;
    }

    @Override
    public int getItemCount()
    {
        return entries.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        return entries.get(position) == null ? TYPE_LOADING : TYPE_VIDEO;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        int layout = viewType == TYPE_LOADING ? R.layout.video_loading_item : R.layout.video_item;
        // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass around the
        // inflated row.
        return new RecyclerView.ViewHolder(inflater.inflate(layout, parent, false)) {};
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position)
    {
        Object entry = entries.get(position);
        // A loading row gets no text and no click handler.
        if (entry == null)
            return;
        ((TextView) holder.itemView).setText(entry instanceof VideoItem ? ((VideoItem) entry).getTitle() : title);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The position is read at click time rather than captured at bind time, so rows
                // shifted by later inserts still report the right entry. NO_POSITION while a row
                // is being removed drops the tap.
                int at = holder.getAdapterPosition();
                if (itemSelectionListener != null && at != RecyclerView.NO_POSITION)
                    itemSelectionListener.onItemSelected(entries.get(at), at);
            }
        });
    }
}
