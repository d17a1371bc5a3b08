/*
 * Grid adapter for saved videos. It reuses the picture grid's cell building, thumbnail loading and
 * tap handling, and changes only the play mark and the screen a tap opens.
 */
package brarolio.fastsaver.instasave.repost.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import brarolio.fastsaver.instasave.repost.R;
import brarolio.fastsaver.instasave.repost.ui.VideoViewActivity;

/**
 * Grid of saved videos: the picture grid with the play mark shown on each cell (Glide draws a
 * frame of the local video file), opening the video viewer on a tap.
 */
public class VideoGridAdapter extends ImageGridAdapter {

    public VideoGridAdapter(Context context, List<String> paths) {
        super(context, paths);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base does all the binding; this only reveals the play mark, and since every cell
        // here sets it, recycled cells need no reset.
        View cell = super.getView(position, convertView, parent);
        cell.findViewById(R.id.playbtn_item).setVisibility(View.VISIBLE);
        return cell;
    }

    @Override
    Class<?> viewerClass() {
        // Read by the base click listener, so taps open the video viewer with the same extras.
        return VideoViewActivity.class;
    }
}
