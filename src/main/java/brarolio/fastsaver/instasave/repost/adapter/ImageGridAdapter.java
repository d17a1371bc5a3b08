/*
 * Grid adapter over a list of file paths. getView reuses or inflates an imagerow cell and loads a
 * thumbnail into it with Glide. It then attaches a click listener that starts the screen named by
 * viewerClass, passing the whole list and the tapped index. Subclasses change only that target
 * screen or the cell decoration.
 */
package brarolio.fastsaver.instasave.repost.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import brarolio.fastsaver.instasave.repost.R;
import brarolio.fastsaver.instasave.repost.ui.ImageActivity;

/**
 * Grid of saved pictures: each cell shows the file's thumbnail, and a tap opens the full-screen
 * viewer on the whole list at that cell's position.
 */
public class ImageGridAdapter extends BaseAdapter {

    Context context;
    List<String> paths;

    public ImageGridAdapter(Context context, List<String> paths) {
        this.context = context;
        this.paths = paths;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Only a fresh cell is inflated; a recycled one keeps its views and gets a new image and
        // listener below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.imagerow, parent, false);
        }
        ImageView image = convertView.findViewById(R.id.cImage);
        // override limits the decoded bitmap to 512 by 512 whatever the cell size, so a large
        // photo costs at most that much memory per cell.
        Glide.with(context).load(paths.get(position)).asBitmap().override(512, 512).into(image);
        // The listener is replaced on every bind, so a recycled cell opens the position it now
        // shows, not the one it was first built for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, viewerClass());
                // putStringArrayListExtra needs an ArrayList while paths may be any List, so a new
                // ArrayList of the same entries is built.
                intent.putStringArrayListExtra("srcimglist", new ArrayList<>(paths));
                intent.putExtra("pos1", position);
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    /**
     * The screen a tapped cell opens.
     */
    Class<?> viewerClass() {
        return ImageActivity.class;
    }
}
