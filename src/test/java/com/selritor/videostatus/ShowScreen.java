/*
 * Robolectric run that serves the parent of the -Dvideos folder through VideoApiServer and points
 * the "videostatus.api" property at it. It then fetches and parses page 1 of that category with
 * Gson, the same way the app does. It launches VideoPlayActivity with the extras a category screen
 * passes and idles the main looper so posted work runs. It prints the toolbar title, each strip
 * row, the visible menu items and the banner's visibility.
 */
package com.selritor.videostatus;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.selritor.videostatus.config.AppConfig;
import com.selritor.videostatus.model.VideoListResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import videoapi.VideoApiServer;

/**
 * The start: the stand-in video API serves the category folder named by -Dvideos, and
 * VideoPlayActivity is launched on its first page as the category screen launches it; what the
 * screen shows is printed. Run: mvn -q test -Dtest=ShowScreen -Dvideos=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen
{
    @Test
    public void show() throws Exception
    {
        // Made absolute so getParentFile is not null when -Dvideos is a bare folder name such as
        // "funny".
        File category = new File(System.getProperty("videos")).getAbsoluteFile();
        // The server is rooted at the parent folder, so the category is addressed by the folder's
        // own name.
        VideoApiServer server = new VideoApiServer(category.getParentFile(), 0);
        // Must be set before getVideoListUrl is read, here and inside the activity, so both reach
        // this server.
        System.setProperty("videostatus.api", server.url());
        // For a folder named "funny" this is server.url() + "/videos/funny?page=1".
        URL firstPage = new URL(AppConfig.ApiUrls.getVideoListUrl() + category.getName() + "?page=1");
        VideoListResponse page = new Gson().fromJson(new InputStreamReader(firstPage.openStream()), VideoListResponse.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayActivity.class)
                .putExtra("VIDEO_LIST", new ArrayList<Object>(page.getVideos())).putExtra("position", 0)
                .putExtra("cat_position", 0).putExtra("CAT_ID", category.getName());
        VideoPlayActivity activity = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
        // Runs work the activity posted during setup, such as building the toolbar menu.
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Title: " + toolbar.getTitle());
        RecyclerView strip = activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < strip.getAdapter().getItemCount(); i++) {
            // Each row is created and bound directly instead of laid out, so rows off screen print
            // as well.
            RecyclerView.ViewHolder holder = strip.getAdapter().createViewHolder(strip, strip.getAdapter().getItemViewType(i));
            strip.getAdapter().bindViewHolder(holder, i);
            System.out.println("Strip " + i + ": " + ((TextView) holder.itemView).getText());
        }
        Menu menu = toolbar.getMenu();
        // Only visible items are printed, since the menu holds both download and share and shows
        // one of them.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible())
                System.out.println("Menu: " + menu.getItem(i).getTitle());
        System.out.println("Ad: " + (activity.findViewById(R.id.adView).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        server.stop();
    }
}
