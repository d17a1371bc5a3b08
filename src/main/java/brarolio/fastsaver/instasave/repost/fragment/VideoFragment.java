/*
 * Lists the .mp4 files saved in the app's folder on external storage, newest first, and shows them
 * in a grid, following the same steps as ImageFragment. Each resume checks that storage is
 * mounted. On Marshmallow and above it checks or requests the two storage permissions, then calls
 * loadVideos, which refills the static videoPaths list and gives it to a fresh VideoGridAdapter.
 */
package brarolio.fastsaver.instasave.repost.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import brarolio.fastsaver.instasave.repost.R;
import brarolio.fastsaver.instasave.repost.adapter.VideoGridAdapter;

public class VideoFragment extends Fragment {

    /**
     * Static, so every instance shares it; each load clears and refills it in place.
     */
    public static List<String> videoPaths = new ArrayList<>();
    GridView gridView;
    File[] files;
    VideoGridAdapter adapter;
    int permissionRequestCode = 11;

    private void requestStoragePermission(){
        // Asks for the storage permissions (only reached on Marshmallow and above)
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, permissionRequestCode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        gridView = (GridView) view.findViewById(R.id.grid_video);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void loadVideos() {
        // Same folder that MediaDownloader writes into.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getActivity().getString(R.string.app_name));

        videoPaths.clear();

        if (file.isDirectory()) {
            // Any path containing ".mp4" in lower case passes; a file named clip.MP4 is left out.
            files = file.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file){
                    return file.getAbsolutePath().contains(".mp4");
                }
            });

            // Newest first: comparing o2's time to o1's reverses the usual ascending order.
            Arrays.sort(files, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return Long.valueOf(((File)o2).lastModified()).compareTo(((File)o1).lastModified());
                }
            });

            for (int i = 0; i < files.length; i++) {
                videoPaths.add(files[i].getAbsolutePath());
            }
        }

        // With no folder the adapter gets the empty list, so any earlier grid content is cleared.
        adapter = new VideoGridAdapter(getActivity(), videoPaths);
        adapter.notifyDataSetChanged();
        gridView.setAdapter(adapter);
    }

    public void checkPermissionsAndLoad(){
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) requestStoragePermission();
        else loadVideos();
    }

    public void checkStorageAndLoad(){
        // When storage is not mounted, only the toast is shown and nothing is loaded.
        if (!Environment.getExternalStorageState().equals("mounted")) Toast.makeText(getActivity(), "Error! No SDCARD Found!", Toast.LENGTH_LONG).show();
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A throw from the check or the load is logged and not rethrown, so onResume still
            // reaches super.onResume.
            try {
                checkPermissionsAndLoad();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    throw new Throwable("Exception in retriveVideoFrameFromVideo(String videoPath)" + e.getMessage());
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
        else loadVideos();
    }

    @Override
    public void onResume() {
        // Reloads on every resume, before super.onResume.
        checkStorageAndLoad();
        super.onResume();
    }
}
