/*
 * Pager adapter over a list of file paths, one ZoomImageView page per path, with the image loaded
 * by Glide. The list object is held, not copied, so removals made by its owner change getCount at
 * once. Returning POSITION_NONE for every page makes the pager discard and rebuild all live pages
 * after notifyDataSetChanged.
 */
package brarolio.fastsaver.instasave.repost.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import brarolio.fastsaver.instasave.repost.ZoomImageView;

/**
 * One zoomable page per saved picture. The list is shared with the viewer, which removes entries
 * and calls notifyDataSetChanged, so every page is rebuilt on a change.
 */
public class ImagePagerAdapter extends PagerAdapter {

    Context context;
    /**
     * Shared with the caller; the pager must be told through notifyDataSetChanged after any change
     * to it.
     */
    ArrayList<String> paths;

    public ImagePagerAdapter(Context context, ArrayList<String> paths) {
        this.context = context;
        this.paths = paths;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Built in code, so it gets no XML attributes.
        ZoomImageView image = new ZoomImageView(context, null);
        // Glide sizes the bitmap to the page; the view fits it when the new drawable relayouts it.
        Glide.with(context).load(paths.get(position)).asBitmap().into(image);
        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // No page is ever kept, so after deleting entry 2 of 5 the pager rebuilds its live pages
        // from the four left instead of showing the old file.
        return POSITION_NONE;
    }
}
