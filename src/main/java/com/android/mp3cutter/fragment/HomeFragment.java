/*
 * Home screen with four entries, cut, convert, merge and studio, each opening its own activity.
 * Every click runs the same steps: show the progress dialog, then on API 21 and above check both
 * storage permissions and either request them or navigate, and finally dismiss the dialog in the
 * same handler. A permission request never navigates; when the result reaches
 * onRequestPermissionsResult and the first permission is granted, it creates the app's folder tree
 * on external storage, and the user taps again to go on. onBeforeNavigate runs before each launch.
 */
package com.android.mp3cutter.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.mp3cutter.R;
import com.android.mp3cutter.activities.ChooseFileActivity;
import com.android.mp3cutter.activities.ConvertActivity;
import com.android.mp3cutter.activities.MergeAudioActivity;
import com.android.mp3cutter.activities.StudioActivity;

import java.io.File;

public class HomeFragment extends Fragment {
    /**
     * One dialog per created view, shown and dismissed inside each click handler, so it is up only
     * while that handler runs.
     */
    private ProgressDialog progressDialog;

    public static HomeFragment newInstance() {
        Bundle args = new Bundle();
        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void requestPermissions() {
        // Below API 21 nothing is requested, matching the click handlers, which navigate straight
        // away there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Request code 1 is the one onRequestPermissionsResult handles.
            ActivityCompat.requestPermissions(getActivity(), new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
    }

    private void createAppFolders() {
        // Without mounted external storage this only logs and creates nothing.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Log.d("MyApp", "No SDCARD");
        } else {

            // The parent folder is made first, with mkdirs, because the subfolders below use
            // mkdir, which creates only the last path element.
            File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "MP3 Cutter");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            String musicPath = Environment.getExternalStorageDirectory() + File.separator + "MP3 Cutter/Music";
            String alarmPath = Environment.getExternalStorageDirectory() + File.separator + "MP3 Cutter/Alarm";
            String notificationPath = Environment.getExternalStorageDirectory() + File.separator + "MP3 Cutter/Notification";
            String ringtonePath = Environment.getExternalStorageDirectory() + File.separator + "MP3 Cutter/Ringtone";
            String[] paths = {musicPath, alarmPath, notificationPath, ringtonePath};
            // Creates the Music, Alarm, Notification and Ringtone subfolders, skipping any that
            // already exist.
            for (int i = 0; i < paths.length; i++) {
                File fileFolder = new File(paths[i]);
                if (!fileFolder.exists()) {
                    fileFolder.mkdir();
                }
            }
        }

    }

    private boolean hasReadPermission() {
        return ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasWritePermission() {
        return ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Empty hook called first by each open method; a subclass can override it to act just before
     * navigation.
     */
    protected void onBeforeNavigate() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_screen_layout, container, false);
        progressDialog = new ProgressDialog(getActivity());
        TextView tvCutMusic = (TextView) view.findViewById(R.id.tvCut);
        TextView tvConvert = (TextView) view.findViewById(R.id.tvConvert);
        TextView tvMerge = (TextView) view.findViewById(R.id.tvMerge);
        TextView tvStudio = (TextView) view.findViewById(R.id.tvStudio);

        tvCutMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressDialog.show();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    openCutter();
                } else {
                    // Both permissions must be granted, e.g. on API 23 with read granted but write
                    // denied, the click requests both and opens nothing.
                    if (!(hasReadPermission() && hasWritePermission())) {
                        requestPermissions();
                    } else {
                        openCutter();
                    }
                }
                progressDialog.dismiss();
            }
        });
        tvConvert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressDialog.show();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    openConvert();
                } else {
                    if (!(hasReadPermission() && hasWritePermission())) {
                        requestPermissions();
                    } else {
                        openConvert();
                    }
                }
                progressDialog.dismiss();
            }
        });
        tvMerge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressDialog.show();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    openMerge();
                } else {
                    if (!(hasReadPermission() && hasWritePermission())) {
                        requestPermissions();
                    } else {
                        openMerge();
                    }
                }
                progressDialog.dismiss();
            }
        });
        tvStudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressDialog.show();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    openStudio();
                } else {
                    if (!(hasReadPermission() && hasWritePermission())) {
                        requestPermissions();
                    } else {
                        openStudio();
                    }
                }
                progressDialog.dismiss();
            }
        });

        return view;
    }

    /**
     * Only this launcher adds an extra, "action" with value "cut_music"; the others start their
     * activity with a bare intent.
     */
    protected void openCutter() {
        onBeforeNavigate();
        Intent intent = new Intent(getActivity(), ChooseFileActivity.class);
        intent.putExtra("action", "cut_music");
        startActivity(intent);
    }

    protected void openMerge() {
        onBeforeNavigate();
        Intent intent = new Intent(getActivity(), MergeAudioActivity.class);
        startActivity(intent);
    }

    protected void openConvert() {
        onBeforeNavigate();
        Intent intent = new Intent(getActivity(), ConvertActivity.class);
        startActivity(intent);
    }

    protected void openStudio() {
        onBeforeNavigate();
        Intent intent = new Intent(getActivity(), StudioActivity.class);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // Only the first result, read storage in the order requested, is checked, so a
                // granted read with a denied write still creates the folders.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    createAppFolders();
                } else {
                    // On denial a dialog shows the permission warning with a Close button that
                    // only dismisses it; nothing is retried.
                    new AlertDialog.Builder(getActivity()).setMessage(getResources().getString(R.string.permission_warning)).setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).create().show();
                }
                break;

        }
    }
}
