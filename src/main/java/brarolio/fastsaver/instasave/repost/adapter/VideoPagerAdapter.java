/*
 * Pager adapter for saved videos. Each page is an item_video layout whose VideoView gets its own
 * MediaController and the file's path. setPrimaryItem tracks the single started VideoView in
 * playing, pausing it when another page becomes current and starting the new one. The path list
 * and the rebuild-everything policy come from ImagePagerAdapter.
 */
package brarolio.fastsaver.instasave.repost.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.ArrayList;

import brarolio.fastsaver.instasave.repost.R;

/**
 * One page per saved video, played in a VideoView with playback controls. Only the page in view
 * plays: the pager also builds its neighbours, and they stay paused. As in the picture pager it
 * extends, every page is rebuilt on notifyDataSetChanged.
 */
public class VideoPagerAdapter extends ImagePagerAdapter {

    /**
     * The VideoView last started; null until the first page becomes current.
     */
    VideoView playing;

    public VideoPagerAdapter(Context context, ArrayList<String> paths) {
        super(context, paths);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.item_video, container, false);
        VideoView video = page.findViewById(R.id.vv_video);
        // Each page has its own controller, anchored to that page's view.
        video.setMediaController(new MediaController(context));
        // Only sets the source; nothing plays until setPrimaryItem starts it.
        video.setVideoPath(paths.get(position));
        container.addView(page);
        return page;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The pager passes null once the list is empty.
        if (object == null) {
            return;
        }
        VideoView video = ((View) object).findViewById(R.id.vv_video);
        // The pager calls this again and again for the same page during layout and scrolling, and
        // the comparison keeps the start call to once per page change.
        if (video != playing) {
            if (playing != null) {
                // The old page may still be alive as a neighbour, so it is paused rather than left
                // playing.
                playing.pause();
            }
            playing = video;
            video.start();
        }
    }
}
