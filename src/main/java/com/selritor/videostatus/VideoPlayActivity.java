/*
 * Plays one video at a time with ExoPlayer, while a horizontal list under it lets the user pick
 * another video, load more pages, and download or share the current one. loadFromIntent fills the
 * list and the current video from the launching intent, and showCurrentVideo passes the current
 * URL to preparePlayer. The play-when-ready flag, window index and position are shared state:
 * releasePlayer saves them through updatePlaybackState, onSaveInstanceState writes them to the
 * bundle, and preparePlayer reads them back to seek. Download and share go through
 * checkStoragePermission, which ends in performSelectedAction once storage permission is held.
 * Results come back through the ApiCallback methods, which hide the toolbar progress item and
 * rebuild the menu.
 */
package com.selritor.videostatus;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import com.selritor.videostatus.adapter.VideoAdapter;
import com.selritor.videostatus.config.AppConfig;
import com.selritor.videostatus.config.AppConfig2;
import com.selritor.videostatus.download.Downloader;
import com.selritor.videostatus.listeners.ItemSelectionListener;
import com.selritor.videostatus.listeners.LoadMoreListener;
import com.selritor.videostatus.model.VideoItem;
import com.selritor.videostatus.model.VideoListResponse;
import com.selritor.videostatus.services.AdPresenter;
import com.selritor.videostatus.services.ApiCallback;

import com.android.volley.VolleyError;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class VideoPlayActivity extends AppCompatActivity
        implements ApiCallback, ItemSelectionListener ,PlaybackPreparer,PlayerControlView.VisibilityListener
{
    /**
     * Registered as the callback target in initServices and unregistered in onDestroy.
     */
    private AdPresenter appServices=null;
    private MediaSource mediaSource;
    /**
     * Holds either a VideoItem or a String file path; loadCurrentVideo turns either one into
     * currentVideo.
     */
    private Object currentItem;
    private boolean autoPlay = true;
    /**
     * Index of the current video in videoList, or in savedFiles when the activity was opened with
     * saved files.
     */
    private int position;
    private PlayerView playerView;
    /**
     * Gates the load-more listener. It becomes false when a page comes back shorter than
     * AppConfig.pageSize or cannot be parsed.
     */
    private boolean hasMoreVideos = true;
    /**
     * Assigned only in onCreateOptionsMenu, so it is null until the menu has been built.
     */
    private MenuItem progressItem;
    private int categoryPosition;
    private String categoryId;
    private RecyclerView recyclerView;
    private VideoAdapter adapter=null;
    /**
     * Non-empty only when the activity was opened with FILE_SAVED_LIST. In that case file names
     * carry no category prefix, and the menu always offers share.
     */
    private ArrayList<String> savedFiles = new ArrayList<>();
    /**
     * While a page is loading, its last entry is a null placeholder added by onLoadMore and
     * removed in onEventReceived.
     */
    private ArrayList<Object> videoList = new ArrayList<>();
    /**
     * Stored before the permission check so that performSelectedAction still knows what to run
     * after a grant that arrives through a callback.
     */
    private int selectedAction = R.id.action_download;
    private boolean returnedFromSettings = false;
    private AppConfig2 appConfig;
    /**
     * Keyed by the permission name. It records that storage permission has been asked for before,
     * which tells first-time denial apart from "don't ask again".
     */
    private SharedPreferences permissionPrefs;
    private Toolbar toolbar;
    /**
     * The URL that onStart, onResume and the error handler pass to preparePlayer. Null means there
     * is nothing to play, and those callers then skip preparation.
     */
    private String currentUrl = null;
    private SimpleExoPlayer player;
    private DefaultTrackSelector.Parameters trackSelectorParameters;
    private DefaultTrackSelector trackSelector;
    private PlayerStateListener playerStateListener;
    private VideoItem currentVideo;
    /**
     * Together with playbackPosition, this is the resume point written by updatePlaybackState and
     * by the instance-state bundle.
     */
    private int windowIndex;
    private long playbackPosition;

    /**
     * windowIndex C.INDEX_UNSET marks "no saved start position", and preparePlayer checks for it.
     * playbackPosition is only read when windowIndex is set, so the value set here
     * (C.TIME_UNSET) is never used as a seek target. A live player is released first, so
     * that preparePlayer's own release can't save its state over the reset.
     */
    private void resetPlaybackState()
    {
        releasePlayer();
        autoPlay = true;
        windowIndex = C.INDEX_UNSET;
        playbackPosition = C.TIME_UNSET;
    }


    /**
     * Releases any existing player first, so only one exists at a time. It seeks only when a saved
     * window exists. The second argument of prepare is true exactly when nothing was saved.
     */
    private void preparePlayer(String videoUrl)
    {
        releasePlayer();
        // Every call builds a new track selector and player, and both are dropped again in
        // releasePlayer.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeter).build();
        // Two listeners are attached: playerStateListener only logs state changes, and
        // PlayerEventListener handles errors.
        player.addListener(playerStateListener);
        player.addListener(new PlayerEventListener());
        // autoPlay carries the play-when-ready flag saved by the last release or restored from the
        // bundle, so a paused video stays paused after recreation.
        player.setPlayWhenReady(autoPlay);
        playerView.setPlayer(player);
        // Produces DataSource instances through which media data is loaded.
        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(
                        this,
                        Util.getUserAgent(this, "Video Status 2018"));
        // Network URLs and the scheme-less paths of saved files both go through here.
        // DefaultDataSourceFactory reads a URI without a scheme as a local file.
        Uri uri = Uri.parse(videoUrl);
        mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(uri);
        boolean haveStartPosition = (windowIndex != C.INDEX_UNSET);
        if (haveStartPosition) {
            player.seekTo(windowIndex, playbackPosition);
        }
        // Passing true for resetPosition when a seek was made would throw away that seek and start
        // from the default position.
        player.prepare(mediaSource, !haveStartPosition, false);

    }

    /**
     * An error whose type is not TYPE_SOURCE returns false immediately. A source error returns true
     * when its cause chain holds a BehindLiveWindowException.
     */
    private static boolean isSourceError(ExoPlaybackException e)
    {
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = e.getSourceException();
        // Walks the cause chain until it runs out. Only a BehindLiveWindowException at some level
        // counts.
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Runs the remembered menu action once storage permission is held. It returns early while the
     * progress item is visible, so a grant callback that arrives during a download cannot start a
     * second one.
     */
    private void performSelectedAction()
    {
        if(isProgressVisible())
            return;

        switch(selectedAction)
        {
            case R.id.action_share:
                shareVideo();
                break;

            case R.id.action_download:
                // Shown before the download starts. onEventReceived, onDownloadError or
                // onDownloadFailed hide it again.
                progressItem.setVisible(true);
                String videoUrl = currentVideo.getUrl();
                // For example, categoryPosition 3 and a URL ending in "/clips/abc.mp4" give
                // "3_abc.mp4". isVideoSaved and shareVideo build the same name when savedFiles is
                // empty.
                String fileName = categoryPosition + "_" + videoUrl.substring(videoUrl.lastIndexOf('/') + 1);
                if (appConfig.isDownloaded(fileName))
                    appConfig.showToast(this, getString(R.string.already_downloaded));
                else
                    Downloader.getInstance().start(this,videoUrl,"DOWNLOAD",categoryPosition);
                break;
        }

    }

    /**
     * Handles only errors and discontinuities. Logging is left to PlayerStateListener.
     */
    private class PlayerEventListener implements Player.EventListener
    {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
        {
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            // The position is captured only when an error is pending, so a later prepare resumes
            // at that point.
            if (player.getPlayerError() != null) {
                updatePlaybackState();
            }
        }

        /**
         * When the stream fell behind the live window the position is discarded and the current
         * URL is prepared from scratch. Any other error keeps the last position.
         */
        @Override
        public void onPlayerError(ExoPlaybackException e) {
            if (isSourceError(e)) {
                resetPlaybackState();
                preparePlayer(currentUrl);
            } else {
                updatePlaybackState();
            }
        }

    }

    /**
     * The state has to be read before release() and before player is set to null, because
     * updatePlaybackState reads from the live player. Once player is null, further calls do
     * nothing.
     */
    private void releasePlayer() {
        if (player != null) {
            player.removeListener(playerStateListener);
            saveTrackSelectorState();
            updatePlaybackState();
            player.release();
            player = null;
            mediaSource = null;
            trackSelector = null;
        }

    }


    private void updatePlaybackState() {
        if (player == null) {
            return;
        }
        autoPlay = player.getPlayWhenReady();
        windowIndex= player.getCurrentWindowIndex();
        // Negative content positions are clamped to 0, so preparePlayer never seeks to a negative
        // time.
        playbackPosition= Math.max(0L, player.getContentPosition());
    }

    private void saveTrackSelectorState() {
        if (trackSelector != null) {
            trackSelectorParameters= trackSelector.getParameters();
        }
    }


    /**
     * Must run before loadFromIntent, which uses recyclerView, toolbar and playerView set up here.
     */
    public void initViews() {

        overridePendingTransition(R.anim.slid_in_right, R.anim.slid_out_left);

        toolbar =  findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        playerView = findViewById(R.id.playerView);

        playerView.setControllerVisibilityListener(this);

        playerView.requestFocus();

        recyclerView = findViewById(R.id.recyclerView);

        ViewGroup.LayoutParams lp = recyclerView.getLayoutParams();

        // The list takes a fixed share of the screen height. For example, a height of 1920 px
        // gives 1920 / 4.8 = 400 px.
        lp.height = (int) (AppConfig2.getInstance().getScreenHeight()/4.8);

        final AdView adView = findViewById(R.id.adView);

        if(AppConfig2.getInstance().shouldShowAds(this,false))
        {
            adView.setVisibility(View.VISIBLE);
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            adRequestBuilder.addTestDevice(getString(R.string.test_device_id));
            AdRequest request = adRequestBuilder.build();
            adView.loadAd(request);
        }
        else
            adView.setVisibility(View.GONE);

    }

    /**
     * Uses the same file-name rule as performSelectedAction and shareVideo. In saved-file mode the
     * URL is already the stored path, so its last segment, for example "3_abc.mp4", is used
     * without adding a prefix.
     */
    public boolean isVideoSaved() {
        String videoUrl;
        if(currentVideo != null)
            videoUrl = currentVideo.getUrl();
        else
            videoUrl = null;
        String fileName;
        if (savedFiles.size() > 0)
            fileName = videoUrl.substring(videoUrl.lastIndexOf('/') + 1);
        else
            fileName = categoryPosition + "_" + videoUrl.substring(videoUrl.lastIndexOf('/') + 1);
        return appConfig.isDownloaded(fileName);
    }

    public boolean isProgressVisible() {
        return (progressItem != null && progressItem.isVisible());
    }

    /**
     * Three cases while permission is missing. If the system suggests a rationale, a dialog
     * explains and then requests again. If the permission was asked for before and no rationale is
     * suggested, the user is sent to the app settings screen. Otherwise the system prompt is shown
     * with request code 100. When the permission is already granted, the action runs at once.
     */
    public void checkStoragePermission()
    {
        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle("Need Storage Permission");
                alertDialogBuilder.setMessage("This app needs storage permission.");
                alertDialogBuilder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        ActivityCompat.requestPermissions(VideoPlayActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                100);
                    }
                });
                alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alertDialogBuilder.show();
            }
            else
            {
                // shouldShowRequestPermissionRationale returns false both the first time and after
                // "don't ask again". The stored flag tells these two apart, so only the second
                // case leads to the settings screen.
                if (permissionPrefs.getBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, false))
                {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle("Need Storage Permission");
                    alertDialogBuilder.setMessage("This app needs storage permission.");
                    alertDialogBuilder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // onActivityResult clears this flag, else onPostResume consumes it
                            // and re-checks permission when the user comes back.
                            returnedFromSettings = true;
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, 101);
                            Toast.makeText(getBaseContext(), "Go to Permissions to Grant Storage", Toast.LENGTH_LONG).show();
                        }
                    });
                    alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    alertDialogBuilder.show();

                }
                else
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            }
            // Written on every path where permission is missing, including the first request, so
            // the next denial with no rationale counts as permanent.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            editor.apply();
        }
        else
            performSelectedAction();
    }

    /**
     * Receives results from Downloader, keyed by the action string the request was started with:
     * "VIDEO_LIST" from loadPage, and "DOWNLOAD" or "SHARE" from start.
     */
    @Override
    public void onEventReceived(String action, Object data)
    {

        try
        {
            appConfig.flush();
            switch(action)
            {
                case "VIDEO_LIST":
                    Gson gson = new Gson();
                    Type type = new TypeToken<VideoListResponse>() {}.getType();
                    VideoListResponse videoListResponse =
                            gson.fromJson(data.toString(), type);
                    // Removes the loading placeholder. After removal the size equals the old index
                    // of the placeholder. For example, 11 entries with null at index 10 become 10
                    // entries, and item 10 is reported as removed.
                    if (videoList.size() > 0)
                    {
                        if (videoList.get(videoList.size() - 1) == null)
                        {
                            videoList.remove(videoList.size() - 1);
                            adapter.notifyItemRemoved(videoList.size());
                        }
                    }
                    // Gson returns null for an empty body. Any exception thrown while parsing or
                    // adding lands in the catch below and is only logged.
                    if(videoListResponse != null)
                    {
                        videoList.addAll(videoListResponse.getVideos());
                        showVideoList();
                        // A page shorter than pageSize ends paging. For example, 7 items sets
                        // hasMoreVideos to false. A null response also ends paging.
                        if (videoListResponse.getVideos().size() < AppConfig.pageSize)
                            hasMoreVideos = false;
                        else
                            hasMoreVideos = true;
                        adapter.setLoaded();
                    }
                    else
                    {
                        hasMoreVideos = false;
                    }

                    break;

                // invalidateOptionsMenu rebuilds the menu, where isVideoSaved now finds the file
                // and swaps download for share.
                case "DOWNLOAD":
                    progressItem.setVisible(false);
                    appConfig.showToast(this, getString(R.string.download_completed));
                    invalidateOptionsMenu();
                    break;

                // shareVideo now finds the downloaded file and opens the chooser instead of
                // starting another download.
                case "SHARE":
                    progressItem.setVisible(false);
                    appConfig.showToast(this, getString(R.string.download_completed));
                    shareVideo();
                    invalidateOptionsMenu();
                    break;

            }
        }
        catch(Exception e)
        {
            AppConfig2.getInstance().logError(e);
        }
    }

    /**
     * If the URL is null, the player and the toolbar title stay as they were.
     */
    public void showCurrentVideo()
    {
        String videoTitle= currentVideo.getTitle();
        currentUrl = currentVideo.getUrl();
        if (currentUrl != null)
        {
            toolbar.setTitle(videoTitle);
            preparePlayer(currentUrl);
        }
    }

    /**
     * loadCurrentVideo has to come before invalidateOptionsMenu so that the rebuilt menu checks
     * the newly picked video.
     */
    @Override
    public void onItemSelected(Object item, int position)
    {
        this.currentItem = item;
        this.position = position;

        loadCurrentVideo();
        invalidateOptionsMenu();
        // A picked video starts from the beginning, not at the old video's saved position.
        resetPlaybackState();
        showCurrentVideo();

    }

    /**
     * Two launch modes. FILE_SAVED_LIST carries file paths, and in that mode videoList stays
     * empty. Otherwise a serialized list of items arrives under VIDEO_LIST, along with a category.
     * In both modes, position must be a valid index into the list it selects from.
     */
    public void loadFromIntent()
    {
        if(getIntent().hasExtra("FILE_SAVED_LIST"))
        {
            savedFiles = getIntent().getStringArrayListExtra("FILE_SAVED_LIST");
            position = getIntent().getIntExtra("position", 0);
            currentVideo = new VideoItem();
            currentVideo.setUrl(savedFiles.get(position));
            currentVideo.setTitle("Saved Video");
        }
        else
        {
            if (getIntent().hasExtra("cat_position"))
                categoryPosition = getIntent().getIntExtra("cat_position", 0);
            if (getIntent().hasExtra("CAT_ID"))
                categoryId = getIntent().getStringExtra("CAT_ID");
            videoList = (ArrayList<Object>) getIntent().getSerializableExtra("VIDEO_LIST");
            position = getIntent().getIntExtra("position", 0);
            currentItem = videoList.get(position);
            loadCurrentVideo();
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // A first list shorter than one page means there are no further pages to request.
        if (videoList.size() < AppConfig.pageSize)
            hasMoreVideos = false;
        if(videoList != null && videoList.size() > 0)
            showVideoList();
        else
        {
            // This local adapter is held only by the RecyclerView. The adapter field stays null
            // and no load-more listener is set, so saved files are never paged.
            VideoAdapter adapter= new VideoAdapter(this, savedFiles,"Saved Video");
            adapter.setItemSelectionListener(this);
            recyclerView.setAdapter(adapter);
        }

        // Scrolls so that the item the user opened is visible in the strip.
        if(position != 0)
            recyclerView.scrollToPosition(position);

        showCurrentVideo();

    }

    /**
     * Hides the progress item and shows the failure toast; it does not retry.
     */
    @Override
    public void onDownloadError(Exception error)
    {
        progressItem.setVisible(false);
        appConfig.showToast(this, getString(R.string.download_failed));
    }

    /**
     * The adapter is created once. Later calls reuse it and only call notifyDataSetChanged().
     */
    public void showVideoList()
    {
        if(adapter == null)
        {
            adapter = new VideoAdapter(this, videoList, recyclerView);
            adapter.setItemSelectionListener(this);
            recyclerView.setAdapter(adapter);
            adapter.setLoadMoreListener(new LoadMoreListener() {
                @Override
                public void onLoadMore() {
                // Appends a null placeholder, then requests the next page. The page number is
                // videoList.size() / AppConfig.pageSize + 1, with the placeholder counted. For
                // example, with pageSize 10 and 20 loaded items, the size is 21, which gives 21 /
                // 10 + 1 = 3.
                if (hasMoreVideos)
                {
                    videoList.add(null);
                    adapter.notifyItemInserted(videoList.size() - 1);
                    Downloader.getInstance().loadPage(VideoPlayActivity.this, AppConfig.ApiUrls.getVideoListUrl()+categoryId, videoList.size() / AppConfig.pageSize + 1);
                }
                }
            });
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the request code of the settings screen opened from checkStoragePermission.
        if (requestCode == 101)
        {
            int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // onPostResume would run the action a second time.
            returnedFromSettings = false;
            if (storagePermission == PackageManager.PERMISSION_GRANTED)
                performSelectedAction();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Sends the list, including any pages loaded here, back to the calling activity. setResult
        // has to come before super.onBackPressed(), which finishes the activity.
        Intent intent = new Intent();
        intent.putExtra("VIDEO_LIST", videoList);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
        overridePendingTransition(R.anim.slid_in_left, R.anim.slid_out_right);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_play_activity);
        setSupportActionBar(findViewById(R.id.toolbar));
        appConfig = AppConfig2.getInstance();
        appServices = AdPresenter.getInstance();
        permissionPrefs = getSharedPreferences("permissionStatus", MODE_PRIVATE);

        // A restored bundle supplies the resume point. Otherwise resetPlaybackState sets the
        // "nothing saved" markers; no player exists yet at that point.
        if (savedInstanceState != null) {
            trackSelectorParameters = savedInstanceState.getParcelable("track_selector_parameters");
            autoPlay = savedInstanceState.getBoolean("auto_play");
            windowIndex = savedInstanceState.getInt("window");
            playbackPosition = savedInstanceState.getLong("position");
        } else {
            trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder().build();
            resetPlaybackState();
        }

        initViews();
        // Must run before loadFromIntent, because preparePlayer attaches playerStateListener,
        // which is created here.
        initServices();
        loadFromIntent();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        MenuItem shareItem = menu.findItem(R.id.action_share);
        MenuItem downloadItem = menu.findItem(R.id.action_download);
        // The only place progressItem is assigned; the download and permission paths use it later.
        progressItem = menu.findItem(R.id.miActionProgress);
        downloadItem.setVisible(false);
        shareItem.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        downloadItem.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        // Saved-file mode always offers share. Otherwise download is offered until the file for
        // the current video exists.
        if (savedFiles.size() > 0 ||isVideoSaved())
        {
            shareItem.setVisible(true);
            downloadItem.setVisible(false);
        } else {
            shareItem.setVisible(false);
            downloadItem.setVisible(true);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in initServices. The player itself is released in onPause
        // or onStop.
        appServices.unregister(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Dropping the player and the resume point means the next preparePlayer starts from the
        // beginning. setIntent makes later getIntent calls return the new intent.
        releasePlayer();
        resetPlaybackState();
        setIntent(intent);

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_share:
                selectedAction = item.getItemId();
                checkStoragePermission();
                return true;
            case R.id.action_download:
                // Download taps are ignored while a download is in progress. Share is guarded
                // later, inside performSelectedAction.
                if(isProgressVisible())
                    return true;
                selectedAction = item.getItemId();
                checkStoragePermission();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Up to API 23 (M) the player lives from onResume to onPause, and otherwise from onStart to
        // onStop. The player == null checks prepare a player if the other pair left none.
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            releasePlayer();
        }

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The flag is set when the settings screen opens and cleared in onActivityResult, so this
        // branch only runs when the activity resumes without that result.
        if (returnedFromSettings == true) {
            returnedFromSettings = false;
            int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (storagePermission == PackageManager.PERMISSION_GRANTED) {
                performSelectedAction();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int permsRequestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);

        switch (permsRequestCode) {

            // An empty grantResults array means the request was interrupted, and it is handled
            // like a denial.
            case 100:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    performSelectedAction();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle("Need Storage Permission");
                    alertDialogBuilder.setMessage("This app needs storage permission");
                    alertDialogBuilder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            ActivityCompat.requestPermissions(VideoPlayActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    100);
                        }
                    });
                    alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    alertDialogBuilder.show();
                } else {
                    Toast.makeText(getBaseContext(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On API 23 and below, a player is built on every resume. On later versions, onStart has
        // usually built one already, and the null check only covers the case where none exists.
        if (Util.SDK_INT <= Build.VERSION_CODES.M || player == null) {
            if (currentUrl != null)
                preparePlayer(currentUrl);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The live player state is captured first, because the fields can lag behind playback. The
        // keys match those read back in onCreate.
        saveTrackSelectorState();
        updatePlaybackState();
        outState.putParcelable("track_selector_parameters", trackSelectorParameters);
        outState.putBoolean("auto_play", autoPlay);
        outState.putInt("window", windowIndex);
        outState.putLong("position", playbackPosition);

    }

    @Override
    public void onStart() {
        super.onStart();
        // On later API levels, the player is built here and released in onStop.
        if (Util.SDK_INT > Build.VERSION_CODES.M || player == null) {
            if (currentUrl != null)
                preparePlayer(currentUrl);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            releasePlayer();
        }
    }

    /**
     * Services and communication
     */

    public void initServices()
    {
        appServices.register(this, this);
        playerStateListener = new PlayerStateListener();
    }

    public void loadCurrentVideo() {
        if (currentItem instanceof VideoItem)
        {
            currentVideo = (VideoItem) currentItem;
            currentUrl = currentVideo.getUrl();
        }
        else
        {
            currentVideo = new VideoItem();
            // Any item that is not a VideoItem must be a String path, or the cast throws a
            // ClassCastException.
            currentVideo.setUrl((String) currentItem);
            currentVideo.setTitle("Saved Video");
            currentUrl = currentVideo.getUrl();
        }
    }

    public void shareVideo()
    {
        try
        {
        String videoTitle = null;
        String videoUrl = null;
        if(currentVideo != null)
        {
            videoTitle = currentVideo.getTitle();
            videoUrl = currentVideo.getUrl();
        }
        String fileName;
        // Builds the same file name as isVideoSaved, with no prefix in saved-file mode and the
        // category prefix otherwise.
        if (savedFiles.size() > 0)
            fileName = videoUrl.substring(videoUrl.lastIndexOf('/') + 1);
        else
            fileName = categoryPosition + "_" + videoUrl.substring(videoUrl.lastIndexOf('/') + 1);

        if (appConfig.isDownloaded(fileName)) {
            File file = appConfig.getFile(fileName);

            // The authority string has to match a FileProvider declared in the manifest, or
            // getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(VideoPlayActivity.this, "com.selritor.videostatus.provider", file);
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, videoTitle);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.rate_us) + getPackageName());
            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sharingIntent.setType("video/*");
            // Without this grant, the receiving app could not read the content URI.
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.send_to)));

        } else
            Downloader.getInstance().start(this,videoUrl,"SHARE",categoryPosition);
        }
        catch (Exception ex){
            // Any failure while sharing is only logged; no message is shown to the user.
            AppConfig2.getInstance().logError(ex);
        }
    }

    @Override
    public void onDownloadFailed(String cause, VolleyError error, int responseCode)
    {
        // Handles this failure the same way as onDownloadError: the progress item is hidden and
        // the failure toast is shown.
        progressItem.setVisible(false);
        appConfig.showToast(this, getString(R.string.download_failed));
    }

    /**
     * Used only for logging. Any state other than the four Player.STATE_ values is logged as
     * unknown.
     */
    private class PlayerStateListener implements Player.EventListener {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int state) {
            String stateString;
            switch (state) {
                case Player.STATE_IDLE:
                    stateString = "ExoPlayer.STATE_IDLE      -";
                    break;
                case Player.STATE_BUFFERING:
                    stateString = "ExoPlayer.STATE_BUFFERING -";
                    break;
                case Player.STATE_READY:
                    stateString = "ExoPlayer.STATE_READY     -";
                    break;
                case Player.STATE_ENDED:
                    stateString = "ExoPlayer.STATE_ENDED     -";
                    break;
                default:
                    stateString = "UNKNOWN_STATE             -";
                    break;
            }
            // Each state change is logged with its label and the play-when-ready flag.
            AppConfig2.getInstance().logEvent(
                    "Player_State",
                    "changed state to " + stateString + " playWhenReady: " + playWhenReady);

        }
    }

    @Override
    public void preparePlayback() {

    }

    @Override
    public void onVisibilityChange(int visibility) {

    }
}
