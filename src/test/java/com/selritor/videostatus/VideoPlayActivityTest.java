package com.selritor.videostatus;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.ads.AdView;
import com.selritor.videostatus.config.AppConfig2;
import com.selritor.videostatus.model.VideoItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import videoapi.VideoApiServer;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayActivityTest
{
    /**
     * Used both to grant the permission and to build the arrays fed to onRequestPermissionsResult.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * A fresh server for each test, started before and stopped after it.
     */
    private VideoApiServer server;

    /** The stand-in serves category "funny" with clip01.mp4 to clip15.mp4. */
    @Before
    public void startServer() throws Exception
    {
        // Fifteen files at 10 to a page leave 5 on page 2. A page shorter than 10 tells the
        // activity there is no page 3.
        File category = folder.newFolder("funny");
        for (int i = 1; i <= 15; i++)
            Files.write(new File(category, String.format("clip%02d.mp4", i)).toPath(), ("video " + i).getBytes());
        server = new VideoApiServer(folder.getRoot(), 0);
        // Set before any activity is built, so the activity's page requests reach this test's
        // server.
        System.setProperty("videostatus.api", server.url());
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    private VideoItem video(String name)
    {
        VideoItem item = new VideoItem();
        // The url names a file under the server's "/files/funny/" path. A name with no file behind
        // it makes the server answer with an error.
        item.setUrl(server.url() + "/files/funny/" + name + ".mp4");
        item.setTitle(name);
        return item;
    }

    /**
     * setup runs create, start and resume, and the idle lets posted menu and strip work finish
     * before assertions.
     */
    private ActivityController<VideoPlayActivity> category(int position, ArrayList<Object> videos)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayActivity.class)
                .putExtra("VIDEO_LIST", videos).putExtra("position", position)
                .putExtra("cat_position", 3).putExtra("CAT_ID", "funny");
        ActivityController<VideoPlayActivity> controller = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup();
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    /**
     * The ten items page 1 would hold, passed in directly as the category screen would.
     */
    private VideoPlayActivity firstPage(int position)
    {
        ArrayList<Object> videos = new ArrayList<>();
        for (int i = 1; i <= 10; i++)
            videos.add(video(String.format("clip%02d", i)));
        return category(position, videos).get();
    }

    /**
     * Polls up to 500 times, 20 ms apart (about 10 seconds), idling the main looper each round so
     * Volley deliveries run. It fails with "timed out" if the condition never holds.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static Menu menu(Activity activity)
    {
        // Idles first so a menu the activity has invalidated is rebuilt before it is read.
        shadowOf(getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static String title(Activity activity)
    {
        return String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    private static Player player(Activity activity)
    {
        return ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
    }

    private static Uri playing(Activity activity)
    {
        return player(activity).getCurrentMediaItem().playbackProperties.uri;
    }

    private static RecyclerView strip(Activity activity)
    {
        return activity.findViewById(R.id.recyclerView);
    }

    /**
     * The idle lets layout bind the target row before its view holder is looked up.
     */
    private static View scrolledTo(Activity activity, int position)
    {
        strip(activity).scrollToPosition(position);
        shadowOf(getMainLooper()).idle();
        return strip(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static void tap(Activity activity, int itemId)
    {
        // Calls the handler directly with the menu item instead of clicking a view.
        activity.onOptionsItemSelected(menu(activity).findItem(itemId));
    }

    private static void grantStorage()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    /**
     * The same path AppConfig2 gives the activity, so tests see exactly the file it writes or
     * checks.
     */
    private static File saved(String name)
    {
        return AppConfig2.getInstance().getFile(name);
    }

    /** A file in the download folder, as an earlier download leaves it. */
    private static void downloaded(String name) throws Exception
    {
        // The content does not matter: isDownloaded only checks that the file exists.
        saved(name).getParentFile().mkdirs();
        Files.write(saved(name).toPath(), new byte[] {1});
    }

    @Test
    public void categoryModePlaysTheVideoAtPosition()
    {
        VideoPlayActivity activity = firstPage(5);

        // Position 5 is the sixth item, clip06.
        assertEquals("clip06", title(activity));
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon() != null);
        assertEquals(server.url() + "/files/funny/clip06.mp4", playing(activity).toString());
        assertEquals(10, strip(activity).getAdapter().getItemCount());
        // The strip is scrolled so the current video's row is laid out.
        assertTrue(strip(activity).findViewHolderForAdapterPosition(5) != null);
        assertTrue(menu(activity).findItem(R.id.action_download).isVisible());
    }

    @Test
    public void savedFileModePlaysTheFileAndOffersShare() throws Exception
    {
        // Neither file is created; the test only checks the title, the played uri and the menu.
        File first = saved("a.mp4"), second = saved("b.mp4");
        ArrayList<String> files = new ArrayList<>(List.of(first.getPath(), second.getPath()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayActivity.class)
                .putStringArrayListExtra("FILE_SAVED_LIST", files).putExtra("position", 1);
        VideoPlayActivity activity = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();

        assertEquals("Saved Video", title(activity));
        assertEquals(second.getPath(), playing(activity).toString());
        assertEquals(2, strip(activity).getAdapter().getItemCount());
        assertTrue(menu(activity).findItem(R.id.action_share).isVisible());
        assertFalse(menu(activity).findItem(R.id.action_download).isVisible());
    }

    @Test
    public void pickingAVideoPlaysItAndRebuildsTheMenu() throws Exception
    {
        // Created before launch so that clip02, once picked, counts as downloaded and the menu
        // swaps download for share.
        downloaded("3_clip02.mp4");
        VideoPlayActivity activity = firstPage(0);
        assertTrue(menu(activity).findItem(R.id.action_download).isVisible());
        // Moved to 5 s so the zero position after the pick shows that the new video starts from
        // its beginning.
        player(activity).seekTo(0, 5000);

        strip(activity).findViewHolderForAdapterPosition(1).itemView.performClick();

        assertEquals("clip02", title(activity));
        assertEquals(server.url() + "/files/funny/clip02.mp4", playing(activity).toString());
        assertEquals(0, player(activity).getContentPosition());
        assertTrue(menu(activity).findItem(R.id.action_share).isVisible());
        assertFalse(menu(activity).findItem(R.id.action_download).isVisible());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilAShortOne() throws Exception
    {
        VideoPlayActivity activity = firstPage(0);
        RecyclerView.Adapter<?> adapter = strip(activity).getAdapter();

        // Showing position 9, the last of 10 rows, fires onLoadMore; the count reaches 15 once
        // page 2's 5 items arrive.
        strip(activity).scrollToPosition(9);
        await(() -> adapter.getItemCount() == 15);
        // Scrolled to the end of the short second page: no third one is asked for.
        assertEquals("clip15", ((TextView) scrolledTo(activity, 14)).getText().toString());
        assertEquals(15, adapter.getItemCount());
    }

    @Test
    public void downloadSavesTheVideoAndTurnsTheMenuToShare() throws Exception
    {
        // Granted up front so the download runs without a permission prompt.
        grantStorage();
        VideoPlayActivity activity = firstPage(1);

        tap(activity, R.id.action_download);
        await(() -> "Download completed".equals(ShadowToast.getTextOfLatestToast()));

        // The server's clip02 holds "video 2", saved under "3_" because the intent's cat_position
        // is 3.
        assertEquals("video 2", new String(Files.readAllBytes(saved("3_clip02.mp4").toPath())));
        assertTrue(menu(activity).findItem(R.id.action_share).isVisible());
        // The progress item is hidden again once the download finishes.
        assertFalse(menu(activity).findItem(R.id.miActionProgress).isVisible());
    }

    @Test
    public void downloadOfAFileThatIsThereOrMissingOnTheServerSaysSo() throws Exception
    {
        grantStorage();
        ArrayList<Object> videos = new ArrayList<>(List.of(video("clip01"), video("missing")));
        VideoPlayActivity activity = category(0, videos).get();
        // Written after launch, so the tap itself must notice the file; it toasts straight away
        // with no request made.
        downloaded("3_clip01.mp4");

        tap(activity, R.id.action_download);
        assertEquals("Already downloaded", ShadowToast.getTextOfLatestToast());

        // "missing" has no file behind its url, so the server answers with an error. The failure
        // toast follows, and no file is written because bytes are saved only on success.
        activity.onItemSelected(videos.get(1), 1);
        tap(activity, R.id.action_download);
        await(() -> "Download failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(saved("3_missing.mp4").exists());
        assertFalse(menu(activity).findItem(R.id.miActionProgress).isVisible());
    }

    @Test
    public void shareDownloadsAMissingFileThenSendsItThroughTheProvider() throws Exception
    {
        grantStorage();
        VideoPlayActivity activity = firstPage(2);

        // clip03 is not yet saved, so share first downloads it and only then opens the chooser;
        // hence the await.
        tap(activity, R.id.action_share);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The file reaches the other app as a content uri under the app's provider authority, not
        // as a raw file path.
        assertEquals("com.selritor.videostatus.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/3_clip03.mp4"));
        assertTrue(saved("3_clip03.mp4").exists());
    }

    @Test
    public void storagePermissionIsAskedThenExplainedThenRunsTheAction() throws Exception
    {
        VideoPlayActivity activity = firstPage(0);

        tap(activity, R.id.action_download);
        // Without the permission the tap only requests it, with code 100, and no download progress
        // appears.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(menu(activity).findItem(R.id.miActionProgress).isVisible());

        // A denial when a rationale should be shown opens the explaining dialog.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        activity.onRequestPermissionsResult(100, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());

        // Granting and then reporting success runs the download that was asked for before the
        // prompt.
        grantStorage();
        activity.onRequestPermissionsResult(100, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        await(() -> "Download completed".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aSecondRefusalSendsToSettingsAndARefusalWithoutRationaleToasts()
    {
        VideoPlayActivity activity = firstPage(0);
        // Two taps with the permission still refused: the second one shows the dialog that leads
        // to the app's settings.
        tap(activity, R.id.action_download);
        tap(activity, R.id.action_download);

        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Rationale is left at its default of false, so this denial only toasts.
        activity.onRequestPermissionsResult(100, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Unable to get Permission", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backReturnsTheVideoListWithThePagesLoadedHere() throws Exception
    {
        VideoPlayActivity activity = firstPage(0);
        // A second page is loaded here so the result shows pages added on this screen.
        strip(activity).scrollToPosition(9);
        await(() -> strip(activity).getAdapter().getItemCount() == 15);

        // The toolbar's up button finishes with RESULT_OK and the whole current list.
        shadowOf(activity).clickMenuItem(android.R.id.home);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // 15 entries: the 10 passed in plus the 5 loaded here, so the caller can keep both pages.
        assertEquals(15, ((ArrayList<?>) shadowOf(activity).getResultIntent().getSerializableExtra("VIDEO_LIST")).size());
    }

    @Test
    public void stopAndStartResumeAtTheSavedPositionAndPlayState()
    {
        ArrayList<Object> videos = new ArrayList<>(List.of(video("clip01")));
        ActivityController<VideoPlayActivity> controller = category(0, videos);
        Player before = player(controller.get());
        before.seekTo(0, 5000);
        before.setPlayWhenReady(false);

        // Stopping releases the player and starting builds a new one; the saved position and play
        // state are put back.
        controller.pause().stop().start().resume();

        Player after = player(controller.get());
        assertNotSame(before, after);
        assertEquals(5000, after.getContentPosition());
        assertFalse(after.getPlayWhenReady());
    }

    @Test
    public void aPlayerErrorKeepsThePositionUnlessTheStreamFellBehindTheLiveWindow() throws Exception
    {
        VideoPlayActivity activity = firstPage(0);
        Player before = player(activity);
        before.seekTo(0, 5000);
        // PlayerEventListener is a private inner class, so it is built by reflection with the
        // activity as its outer instance.
        Player.EventListener events = ReflectionHelpers.callConstructor(
                (Class<Player.EventListener>) Class.forName(VideoPlayActivity.class.getName() + "$PlayerEventListener"),
                ReflectionHelpers.ClassParameter.from(VideoPlayActivity.class, activity));

        // An ordinary source error keeps the same player and its 5 s position.
        events.onPlayerError(ExoPlaybackException.createForSource(new IOException("refused")));
        assertSame(before, player(activity));
        assertEquals(5000, before.getContentPosition());

        // Falling behind the live window replaces the player and starts again from 0.
        events.onPlayerError(ExoPlaybackException.createForSource(new BehindLiveWindowException()));
        assertNotSame(before, player(activity));
        assertEquals(0, player(activity).getContentPosition());
    }

    @Test
    public void bannerIsShownWithARequestNamingTheTestDevice()
    {
        VideoPlayActivity activity = firstPage(0);
        AdView adView = activity.findViewById(R.id.adView);

        assertEquals(View.VISIBLE, adView.getVisibility());
        // The request names the test device from the string resource; the AdRequest in use here
        // only records the devices it was given.
        assertEquals(List.of(activity.getString(R.string.test_device_id)), adView.getRequest().getTestDevices());
    }

    @Test
    public void playerStateChangesAreLogged()
    {
        firstPage(0);
        // logEvent only keeps entries until flush writes them to the Android log, so ShadowLog
        // sees nothing before this call.
        AppConfig2.getInstance().flush();

        assertTrue(ShadowLog.getLogsForTag("VideoStatus").stream()
                .anyMatch(log -> log.msg.startsWith("Player_State: changed state to ExoPlayer.STATE_BUFFERING")));
    }
}
