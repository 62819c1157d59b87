/*
 * Shows a dialog listing the image, video and m3u8 playlist links passed in its arguments, one row
 * per link, with up to four image, three video and three playlist rows. From each row the user can
 * download the link under an editable name, preview it, or copy a description text. Image and
 * video downloads go through startDownload, which builds a path in the folder from getDownloadDir,
 * hands it to DownloadStarter and records the returned id in MainActivity.downloadIds. A playlist
 * download runs a MediaDownloadTask, which fetches the playlist, parses it into segment URLs and
 * appends every segment to one .mp4 file while reporting a percentage to its row. Each download,
 * preview, watch and playlist-start button first asks for write-storage permission through a
 * PermissionRequester kept in a shared field. The activity forwards the answer back here, and the
 * stored action runs half a second later.
 */
package com.dradevik.pdownloaderapp;

import util.DownloadStarter;
import util.PermissionRequester;
import util.StringUtils;
import util.UrlUtils;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class InfoDialog extends androidx.fragment.app.DialogFragment {
    /**
     * Text from the "desc" argument; when it is non-empty it is shown together with a copy button.
     */
    String description;
    /**
     * Number of image and video downloads not yet started. startDownload lowers it and closes the
     * dialog when it reaches zero, but only while hasM3u8 is false.
     */
    int remainingDownloads;
    Button viewButton1, viewButton2, viewButton3, viewButton4;
    Button watchButton1, watchButton2, watchButton3;
    private EditText imageEdit1, imageEdit2, imageEdit3, imageEdit4;
    private EditText videoEdit1, videoEdit2, videoEdit3;
    ImageButton imageButton1, imageButton2, imageButton3, imageButton4;
    ImageView imageView1, imageView2, imageView3, imageView4;
    ImageButton videoButton1, videoButton2, videoButton3;
    private TextView copyText;
    /**
     * A playlist row switches from its button layout to its progress layout when the download
     * starts, and to its final layout when it succeeds. Stop and delete hide the row's outer
     * m3u8Layout instead.
     */
    LinearLayout m3u8ProgressLayout1, m3u8FinalLayout1;
    LinearLayout m3u8ProgressLayout2, m3u8FinalLayout2;
    LinearLayout m3u8ProgressLayout3, m3u8FinalLayout3;
    ProgressBar progressBar1, progressBar2, progressBar3;
    LinearLayout m3u8ButtonLayout1, m3u8ButtonLayout2, m3u8ButtonLayout3;
    LinearLayout m3u8Layout1, m3u8Layout2, m3u8Layout3;
    Button m3u8Button1, m3u8Button2, m3u8Button3;
    TextView progressText1, progressText2, progressText3;
    Button m3u8StopButton1, m3u8StopButton2, m3u8StopButton3;
    Button m3u8OpenButton1, m3u8OpenButton2, m3u8OpenButton3;
    Button m3u8DeleteButton1, m3u8DeleteButton2, m3u8DeleteButton3;
    Button m3u8ShareButton1, m3u8ShareButton2, m3u8ShareButton3;
    /**
     * Running playlist tasks, one per playlist row. Each is null until its row starts and is reset
     * to null by that row's stop button, which is how the stop handler knows whether there is
     * anything to cancel.
     */
    AsyncTask m3u8Task1 = null, m3u8Task2 = null, m3u8Task3 = null;
    /**
     * Target file of each playlist row, set when its download starts and then read by the stop,
     * open, share and delete handlers of the same row.
     */
    String m3u8FilePath1, m3u8FilePath2, m3u8FilePath3;
    /**
     * Holds only the latest request. Each button click replaces it, so a permission answer runs
     * the action of the most recent click.
     */
    PermissionRequester permissionHelper;
    /**
     * Request code sent with every permission request; onRequestPermissionsResult ignores answers
     * that carry any other code.
     */
    final int PERMISSION_REQUEST_CODE = 123;
    private LinearLayout imageLayout1, imageLayout2, imageLayout3, imageLayout4;
    private LinearLayout videoLayout1, videoLayout2, videoLayout3;
    Button copyTextButton, cancelButton;
    /**
     * These empty lists are replaced in onCreateView by the argument lists, which are then
     * de-duplicated in place.
     */
    private ArrayList<String> imageList = new ArrayList<>(), videoList = new ArrayList<>(), m3u8List = new ArrayList<>();
    /**
     * Set when the arguments hold at least one playlist link. While it is true, startDownload
     * never closes the dialog on its own, so the playlist rows stay on screen.
     */
    boolean hasM3u8 = false;

    /**
     * Builds the default dialog, drops its title bar and turns off cancelling on a touch outside
     * the dialog.
     */
    @androidx.annotation.NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        //no header
        try {
            // requestFeature has to run before the dialog's content is set. Any exception from it
            // is swallowed, so the dialog is still returned.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            e.getMessage();
        }
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Starts a DownloadStarter download of url into the download folder. The file is named from
     * editText, or randomly when that field is empty, plus whatever UrlUtils.getExtension gives
     * for url. On success it hides LayoutToHide and, when there are no playlists, counts down
     * remainingDownloads; e.g. with two images and one video, the third download started closes
     * the dialog.
     */
    void startDownload(String url, EditText editText, LinearLayout LayoutToHide) {
        // Hides the soft keyboard from whichever view holds focus before the download starts.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        try {
            String fileName;
            // The name is used exactly as typed; only an empty field falls back to a random name.
            if (!editText.getText().toString().isEmpty())
                fileName=editText.getText().toString();
            else
                fileName=StringUtils.randomName();

            // The path is the folder, a separator, the name and the extension joined as plain
            // strings with no further checks.
            String pathTofile = getDownloadDir() + File.separator + fileName + UrlUtils.getExtension(url);
            // Whether the download shows a notification comes from a preference that defaults to
            // true when unset.
            Boolean showNotification = MainActivity.prefs.getBoolean(getResources().getString(R.string.pref_notificationdownloader), true);
            MainActivity.downloadIds.add(DownloadStarter.start(getActivity(), url, pathTofile, showNotification));
            // Toasts appear only while the dialog is visible, here and throughout the class, so
            // none is raised after it has closed.
            if (this.isVisible())
                Toast.makeText(getActivity(), "Download started ...", Toast.LENGTH_LONG).show();
            // Hiding the row means the same link cannot be started twice from this dialog.
            LayoutToHide.setVisibility(View.GONE);
            if (!hasM3u8) {
                remainingDownloads--;
                // For example, remainingDownloads of 1 drops to 0 on this call and the dialog is
                // dismissed.
                if (remainingDownloads == 0)
                    getDialog().dismiss();
            }

        } catch (Exception e) {
            // If any step of the first attempt threw, the download is retried once with a random
            // name and otherwise the same steps. If that also throws, only a failure toast is
            // shown and the row stays visible.
            try {
                String pathTofile = getDownloadDir() + File.separator + StringUtils.randomName() + UrlUtils.getExtension(url);
                Boolean showNotification = MainActivity.prefs.getBoolean(getResources().getString(R.string.pref_notificationdownloader), true);
                MainActivity.downloadIds.add(DownloadStarter.start(getActivity(), url, pathTofile, showNotification));
                if (this.isVisible())
                    Toast.makeText(getActivity(), "Download started ...", Toast.LENGTH_LONG).show();
                LayoutToHide.setVisibility(View.GONE);
                if (!hasM3u8) {
                    remainingDownloads--;
                    if (remainingDownloads == 0)
                        getDialog().dismiss();
                }
            } catch (Exception exx) {
                if (this.isVisible())
                    Toast.makeText(getActivity(), "Failed. Please try again or try Other link.", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Returns the download folder, creating it when missing. A stored pref_dir value is used as it
     * stands. When the preference is absent, the fallback "DEFAULT" selects a folder named by
     * R.string.foldername under external storage, which is then saved so later calls take the
     * first branch.
     */
    String getDownloadDir() {
        String folder;
        if (!MainActivity.prefs.getString(getResources().getString(R.string.pref_dir), "DEFAULT").equals("DEFAULT")) {
            folder = MainActivity.prefs.getString(getResources().getString(R.string.pref_dir), "DEFAULT");
            // mkdir creates only the last path element, and its result is not checked; the folder
            // path is returned either way.
            if (!(new File(folder).exists()))
                new File(folder).mkdir();
        } else {
            folder = Environment.getExternalStorageDirectory() + File.separator + getResources().getString(R.string.foldername);
            if (!(new File(folder).exists()))
                new File(folder).mkdir();
            // apply writes the preference in the background, so the folder is returned without
            // waiting for the write.
            SharedPreferences.Editor editor = MainActivity.prefs.edit();
            editor.putString(getResources().getString(R.string.pref_dir), folder);
            editor.apply();
        }
        return folder;
    }

    /**
     * Inflates the layout, binds every row's views, reads the arguments, reveals and fills one row
     * per link, and wires all button handlers before returning the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mview = inflater.inflate(R.layout.newdownloaddialog, container, false);
        imageEdit1 = (EditText) mview.findViewById(R.id.editimage1);
        imageEdit2 = (EditText) mview.findViewById(R.id.editimage2);
        imageEdit3 = (EditText) mview.findViewById(R.id.editimage3);
        imageEdit4= (EditText) mview.findViewById(R.id.editimage4);
        imageButton1 = (ImageButton) mview.findViewById(R.id.image1);
        imageButton2 = (ImageButton) mview.findViewById(R.id.image2);
        imageButton3 = (ImageButton) mview.findViewById(R.id.image3);
        imageButton4=(ImageButton) mview.findViewById(R.id.image4);
        imageView1=(ImageView) mview.findViewById(R.id.vimage1);
        imageView2=(ImageView) mview.findViewById(R.id.vimage2);
        imageView3=(ImageView) mview.findViewById(R.id.vimage3);
        imageView4=(ImageView) mview.findViewById(R.id.vimage4);
        viewButton1 = (Button) mview.findViewById(R.id.view1);
        viewButton2 = (Button) mview.findViewById(R.id.view2);
        viewButton3 = (Button) mview.findViewById(R.id.view3);
        viewButton4=(Button) mview.findViewById(R.id.view4);
        imageLayout1 = (LinearLayout) mview.findViewById(R.id.linearimage1);
        imageLayout2 = (LinearLayout) mview.findViewById(R.id.linearimage2);
        imageLayout3 = (LinearLayout) mview.findViewById(R.id.linearimage3);
        imageLayout4=(LinearLayout) mview.findViewById(R.id.linearimage4);

        videoEdit1 = (EditText) mview.findViewById(R.id.editvideo1);
        videoEdit2 = (EditText) mview.findViewById(R.id.editvideo2);
        videoEdit3 = (EditText) mview.findViewById(R.id.editvideo3);

        videoButton1 = (ImageButton) mview.findViewById(R.id.video1);
        videoButton2 = (ImageButton) mview.findViewById(R.id.video2);
        videoButton3 = (ImageButton) mview.findViewById(R.id.video3);
        watchButton1 = (Button) mview.findViewById(R.id.watch1);
        watchButton2 = (Button) mview.findViewById(R.id.watch2);
        watchButton3 = (Button) mview.findViewById(R.id.watch3);

        videoLayout1 = (LinearLayout) mview.findViewById(R.id.linearvideo1);
        videoLayout2 = (LinearLayout) mview.findViewById(R.id.linearvideo2);
        videoLayout3 = (LinearLayout) mview.findViewById(R.id.linearvideo3);

        m3u8Button1 = (Button) mview.findViewById(R.id.m3u81);
        m3u8Button2 = (Button) mview.findViewById(R.id.m3u82);
        m3u8Button3 = (Button) mview.findViewById(R.id.m3u83);

        m3u8Layout1 = (LinearLayout) mview.findViewById(R.id.linearm3u81);
        m3u8Layout2 = (LinearLayout) mview.findViewById(R.id.linearm3u82);
        m3u8Layout3 = (LinearLayout) mview.findViewById(R.id.linearm3u83);

        m3u8ButtonLayout1 = (LinearLayout) mview.findViewById(R.id.btnleanerm3u81);
        m3u8ButtonLayout2 = (LinearLayout) mview.findViewById(R.id.btnleanerm3u82);
        m3u8ButtonLayout3 = (LinearLayout) mview.findViewById(R.id.btnleanerm3u83);

        m3u8ProgressLayout1 = (LinearLayout) mview.findViewById(R.id.progressleanerm3u81);
        m3u8ProgressLayout2 = (LinearLayout) mview.findViewById(R.id.progressleanerm3u82);
        m3u8ProgressLayout3 = (LinearLayout) mview.findViewById(R.id.progressleanerm3u83);

        m3u8FinalLayout1 = (LinearLayout) mview.findViewById(R.id.finalleanerm3u81);
        m3u8FinalLayout2 = (LinearLayout) mview.findViewById(R.id.finalleanerm3u82);
        m3u8FinalLayout3 = (LinearLayout) mview.findViewById(R.id.finalleanerm3u83);

        m3u8OpenButton1 = (Button) mview.findViewById(R.id.openm3u81);
        m3u8OpenButton2 = (Button) mview.findViewById(R.id.openm3u82);
        m3u8OpenButton3 = (Button) mview.findViewById(R.id.openm3u83);

        m3u8ShareButton1 = (Button) mview.findViewById(R.id.sharem3u81);
        m3u8ShareButton2 = (Button) mview.findViewById(R.id.sharem3u82);
        m3u8ShareButton3 = (Button) mview.findViewById(R.id.sharem3u83);

        m3u8DeleteButton1 = (Button) mview.findViewById(R.id.deletem3u81);
        m3u8DeleteButton2 = (Button) mview.findViewById(R.id.deletem3u82);
        m3u8DeleteButton3 = (Button) mview.findViewById(R.id.deletem3u83);

        progressBar1 = (ProgressBar) mview.findViewById(R.id.progressbar1);
        progressBar2 = (ProgressBar) mview.findViewById(R.id.progressbar2);
        progressBar3 = (ProgressBar) mview.findViewById(R.id.progressbar3);
        progressText1=(TextView) mview.findViewById(R.id.txtprogress1);
        progressText2=(TextView) mview.findViewById(R.id.txtprogress2);
        progressText3=(TextView) mview.findViewById(R.id.txtprogress3);
        m3u8StopButton1 = (Button) mview.findViewById(R.id.m3u8stop1);
        m3u8StopButton2 = (Button) mview.findViewById(R.id.m3u8stop2);
        m3u8StopButton3 = (Button) mview.findViewById(R.id.m3u8stop3);


        copyText = (TextView) mview.findViewById(R.id.copytext);
        copyTextButton = (Button) mview.findViewById(R.id.btncopytext);
        cancelButton = (Button) mview.findViewById(R.id.cancel);

        // The arguments must carry imagelist, videolist, m3u8list and desc. A missing entry makes
        // the size, addAll or isEmpty calls below throw.
        imageList = getArguments().getStringArrayList("imagelist");
        videoList = getArguments().getStringArrayList("videolist");
        m3u8List = getArguments().getStringArrayList("m3u8list");
        description = getArguments().getString("desc");
        // Checked before de-duplication, which cannot turn a non-empty list into an empty one.
        if (m3u8List.size() > 0)
            hasM3u8 = true;
        // Each list passes through a HashSet to drop repeated links. Row order therefore follows
        // the set's iteration order, not the order given; e.g. [a, b, a] becomes the two entries a
        // and b in some order.
        Set<String> uniuqeLinks = new HashSet<>();
        uniuqeLinks.addAll(imageList);
        imageList.clear();
        imageList.addAll(uniuqeLinks);

        uniuqeLinks = new HashSet<>();
        uniuqeLinks.addAll(videoList);
        videoList.clear();
        videoList.addAll(uniuqeLinks);

        uniuqeLinks = new HashSet<>();
        uniuqeLinks.addAll(m3u8List);
        m3u8List.clear();
        m3u8List.addAll(uniuqeLinks);

        // Counts every link left after de-duplication, including any beyond the four image rows
        // and three video rows.
        remainingDownloads = imageList.size() + videoList.size();

        //show image
        for (int i = 0; i < imageList.size(); i++) {
            // Only indices 0 to 3 have a row, so any later images are not shown. Each shown row
            // gets a default name of randomName() followed by its index, e.g. randomName()+"0" for
            // the first row.
            if (i == 0) {
                imageLayout1.setVisibility(View.VISIBLE);
                try
                {
                    String rs=imageList.get(i);
                    if (rs.toLowerCase().contains(".gif"))
                    {
                        imageView1.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getActivity(),R.drawable.icon_gif));
                    }
                }catch (Exception e){e.getStackTrace();}
                imageEdit1.setText(StringUtils.randomName()+String.valueOf(i));
            }
            else if (i == 1) {
                imageLayout2.setVisibility(View.VISIBLE);
                try
                {
                    String rs=imageList.get(i);
                    if (rs.toLowerCase().contains(".gif"))
                    {
                        imageView2.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getActivity(),R.drawable.icon_gif));
                    }
                }catch (Exception e){e.getStackTrace();}
                imageEdit2.setText(StringUtils.randomName()+String.valueOf(i));
            }
            else if (i == 2) {
                imageLayout3.setVisibility(View.VISIBLE);
                try
                {
                    String rs=imageList.get(i);
                    if (rs.toLowerCase().contains(".gif"))
                    {
                        imageView3.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getActivity(),R.drawable.icon_gif));
                    }
                }catch (Exception e){e.getStackTrace();}
                imageEdit3.setText(StringUtils.randomName()+String.valueOf(i));
            }
            else if(i==3){
                imageLayout4.setVisibility(View.VISIBLE);
                try
                {
                    String rs=imageList.get(i);
                    if (rs.toLowerCase().contains(".gif"))
                    {
                        imageView4.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getActivity(),R.drawable.icon_gif));
                    }
                }catch (Exception e){e.getStackTrace();}
                imageEdit4.setText(StringUtils.randomName()+String.valueOf(i));
            }
        }

        //show video
        for (int i = 0; i < videoList.size(); i++) {
            // Only the first three videos get a row, each with an editable default name built the
            // same way as for the images.
            if (i == 0) {
                videoLayout1.setVisibility(View.VISIBLE);
                videoEdit1.setText(StringUtils.randomName()+String.valueOf(i));
            }
            else if (i == 1) {
                videoLayout2.setVisibility(View.VISIBLE);
                videoEdit2.setText(StringUtils.randomName()+String.valueOf(i));
            }
            else if (i == 2) {
                videoLayout3.setVisibility(View.VISIBLE);
                videoEdit3.setText(StringUtils.randomName()+String.valueOf(i));
            }
        }

        //show m3u8
        for (int i = 0; i < m3u8List.size(); i++) {
            // Playlist rows have no name field; their file name is chosen at random when the
            // download starts.
            if (i == 0) {
                m3u8Layout1.setVisibility(View.VISIBLE);
            }
            else if (i == 1) {
                m3u8Layout2.setVisibility(View.VISIBLE);
            }
            else if (i == 2) {
                m3u8Layout3.setVisibility(View.VISIBLE);
            }
        }

        // The description text and its copy button stay hidden when desc is empty.
        if (!description.isEmpty()) {
            copyText.setVisibility(View.VISIBLE);
            copyTextButton.setVisibility(View.VISIBLE);
            copyText.setText(description);
        }

        // The download is wrapped in a Runnable and handed to a new PermissionRequester for
        // write-storage permission. onRequestPermissionsResult later calls onGranted or onDenied
        // on that same stored requester.
        imageButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable codetoRunAfterPermission = new Runnable() {
                    @Override
                    public void run() {
                        // Index 0 matches row 1; the handlers for rows 2 to 4 below repeat this
                        // with indices 1 to 3.
                        startDownload(imageList.get(0), imageEdit1, imageLayout1);
                    }
                };
                permissionHelper = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, codetoRunAfterPermission, PERMISSION_REQUEST_CODE);
                permissionHelper.request(getActivity());
            }
        });
        imageButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable codetoRunAfterPermission = new Runnable() {
                    @Override
                    public void run() {
                        startDownload(imageList.get(1), imageEdit2, imageLayout2);
                    }
                };
                permissionHelper = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, codetoRunAfterPermission, PERMISSION_REQUEST_CODE);
                permissionHelper.request(getActivity());
            }
        });
        imageButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable codetoRunAfterPermission = new Runnable() {
                    @Override
                    public void run() {
                        startDownload(imageList.get(2), imageEdit3, imageLayout3);
                    }
                };
                permissionHelper = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, codetoRunAfterPermission, PERMISSION_REQUEST_CODE);
                permissionHelper.request(getActivity());
            }
        });

        imageButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable codetoRunAfterPermission = new Runnable() {
                    @Override
                    public void run() {
                        startDownload(imageList.get(3), imageEdit4, imageLayout4);
                    }
                };
                permissionHelper = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, codetoRunAfterPermission, PERMISSION_REQUEST_CODE);
                permissionHelper.request(getActivity());
            }
        });

        // Preview buttons open the imageview activity with the link in the "src" extra, also
        // behind the storage permission. Any exception while starting it is swallowed, so a failed
        // preview shows nothing.
        viewButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable codetoRunAfterPermission = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent intent = new Intent(getActivity(), imageview.class);
                            intent.putExtra("src", imageList.get(0));
                            getActivity().startActivity(intent);
                        } catch (Exception et) {
                            et.getStackTrace();
                        }
                    }
                };
                permissionHelper = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, codetoRunAfterPermission, PERMISSION_REQUEST_CODE);
                permissionHelper.request(getActivity());
            }
        });
        viewButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable codetoRunAfterPermission = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent intent = new Intent(getActivity(), imageview.class);
                            intent.putExtra("src", imageList.get(1));
                            getActivity().startActivity(intent);
                        } catch (Exception ex) {
                            ex.getStackTrace();
                        }
                    }
                };
                permissionHelper = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, codetoRunAfterPermission, PERMISSION_REQUEST_CODE);
                permissionHelper.request(getActivity());
            }
        });
        viewButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable codetoRunAfterPermission = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent intent = new Intent(getActivity(), imageview.class);
                            intent.putExtra("src", imageList.get(2));
                            getActivity().startActivity(intent);
                        } catch (Exception ex) {
                            ex.getStackTrace();
                        }
                    }
                };
                permissionHelper = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, codetoRunAfterPermission, PERMISSION_REQUEST_CODE);
                permissionHelper.request(getActivity());
            }
        });
        viewButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable codetoRunAfterPermission = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent intent = new Intent(getActivity(), imageview.class);
                            intent.putExtra("src", imageList.get(3));
                            getActivity().startActivity(intent);
                        } catch (Exception ex) {
                            ex.getStackTrace();
                        }
                    }
                };
                permissionHelper = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, codetoRunAfterPermission, PERMISSION_REQUEST_CODE);
                permissionHelper.request(getActivity());
            }
        });
        //image download end

        //video download
        videoButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable codetoRunAfterPermission = new Runnable() {
                    @Override
                    public void run() {
                        // Video rows use the same startDownload path as images, so each started
                        // video also counts toward remainingDownloads.
                        startDownload(videoList.get(0), videoEdit1, videoLayout1);
                    }
                };
                permissionHelper = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, codetoRunAfterPermission, PERMISSION_REQUEST_CODE);
                permissionHelper.request(getActivity());
            }
        });
        videoButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable codetoRunAfterPermission = new Runnable() {
                    @Override
                    public void run() {
                        startDownload(videoList.get(1), videoEdit2, videoLayout2);
                    }
                };
                permissionHelper = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, codetoRunAfterPermission, PERMISSION_REQUEST_CODE);
                permissionHelper.request(getActivity());
            }
        });
        videoButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable codetoRunAfterPermission = new Runnable() {
                    @Override
                    public void run() {
                        startDownload(videoList.get(2), videoEdit3, videoLayout3);
                    }
                };
                permissionHelper = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, codetoRunAfterPermission, PERMISSION_REQUEST_CODE);
                permissionHelper.request(getActivity());
            }
        });
        // Watch buttons open the dplayer activity with the link in the "vid" extra. Unlike the
        // preview handlers, the start is not wrapped in a try.
        watchButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable codetoRunAfterPermission = new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getActivity(), dplayer.class);
                        intent.putExtra("vid", videoList.get(0));
                        getActivity().startActivity(intent);
                    }
                };
                permissionHelper = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, codetoRunAfterPermission, PERMISSION_REQUEST_CODE);
                permissionHelper.request(getActivity());
            }
        });
        watchButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable codetoRunAfterPermission = new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getActivity(), dplayer.class);
                        intent.putExtra("vid", videoList.get(1));
                        getActivity().startActivity(intent);
                    }
                };
                permissionHelper = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, codetoRunAfterPermission, PERMISSION_REQUEST_CODE);
                permissionHelper.request(getActivity());
            }
        });
        watchButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable codetoRunAfterPermission = new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getActivity(), dplayer.class);
                        intent.putExtra("vid", videoList.get(2));
                        getActivity().startActivity(intent);
                    }
                };
                permissionHelper = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, codetoRunAfterPermission, PERMISSION_REQUEST_CODE);
                permissionHelper.request(getActivity());
            }
        });

        //m3u8
        m3u8Button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable codetoRunAfterPermission = new Runnable() {
                    @Override
                    public void run() {
                        // Swaps the start button for the progress views and picks a random path
                        // such as <folder>/<random>.mp4. The path is kept in m3u8FilePath1 for the
                        // stop, open, share and delete handlers.
                        m3u8ButtonLayout1.setVisibility(View.GONE);
                        m3u8ProgressLayout1.setVisibility(View.VISIBLE);
                        m3u8FilePath1 = getDownloadDir() + File.separator + StringUtils.randomName() + ".mp4";
                        // The bar is scaled to 100 because the task publishes whole percentages.
                        progressBar1.setMax(100);
                        progressBar1.setProgress(0);
                        // execute passes the playlist URL, the method "get" that doInBackground
                        // upper-cases, and an empty third argument. The returned task is kept so
                        // the stop and cancel buttons can reach it.
                        m3u8Task1 = (new MediaDownloadTask(m3u8ProgressLayout1, m3u8FinalLayout1, m3u8FilePath1, progressBar1,progressText1)).execute(m3u8List.get(0), "get", "");
                    }
                };
                permissionHelper = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, codetoRunAfterPermission, PERMISSION_REQUEST_CODE);
                permissionHelper.request(getActivity());
            }
        });

        // Same as row 1 for the second playlist, using index 1 and the row-2 views and fields.
        m3u8Button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable codetoRunAfterPermission = new Runnable() {
                    @Override
                    public void run() {
                        m3u8ButtonLayout2.setVisibility(View.GONE);
                        m3u8ProgressLayout2.setVisibility(View.VISIBLE);
                        m3u8FilePath2 = getDownloadDir() + File.separator + StringUtils.randomName() + ".mp4";
                        progressBar2.setMax(100);
                        progressBar2.setProgress(0);
                        m3u8Task2 = (new MediaDownloadTask(m3u8ProgressLayout2, m3u8FinalLayout2, m3u8FilePath2, progressBar2,progressText2)).execute(m3u8List.get(1), "get", "");
                    }
                };
                permissionHelper = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, codetoRunAfterPermission, PERMISSION_REQUEST_CODE);
                permissionHelper.request(getActivity());
            }
        });

        // Same as row 1 for the third playlist, using index 2 and the row-3 views and fields.
        m3u8Button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable codetoRunAfterPermission = new Runnable() {
                    @Override
                    public void run() {
                        m3u8ButtonLayout3.setVisibility(View.GONE);
                        m3u8ProgressLayout3.setVisibility(View.VISIBLE);
                        m3u8FilePath3 = getDownloadDir() + File.separator + StringUtils.randomName() + ".mp4";
                        progressBar3.setMax(100);
                        progressBar3.setProgress(0);
                        m3u8Task3 = (new MediaDownloadTask(m3u8ProgressLayout3, m3u8FinalLayout3, m3u8FilePath3, progressBar3,progressText3)).execute(m3u8List.get(2), "get", "");
                    }
                };
                permissionHelper = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, codetoRunAfterPermission, PERMISSION_REQUEST_CODE);
                permissionHelper.request(getActivity());
            }
        });

        // Cancels the row's task with interruption, forgets it, hides the row and deletes whatever
        // file exists at its path. A second click does nothing because the task field is then
        // null.
        m3u8StopButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m3u8Task1 != null) {
                    // cancel(true) returns without waiting for the task to stop. A cancelled task
                    // gets onCancelled instead of onPostExecute, so neither result toast appears.
                    m3u8Task1.cancel(true);
                    m3u8Task1 = null;
                    m3u8Layout1.setVisibility(View.GONE);
                    File mfil = new File(m3u8FilePath1);
                    if (mfil.exists()) {
                        mfil.delete();
                    }
                }
            }
        });

        m3u8StopButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m3u8Task2 != null) {
                    m3u8Task2.cancel(true);
                    m3u8Task2 = null;
                    m3u8Layout2.setVisibility(View.GONE);
                    File mfil = new File(m3u8FilePath2);
                    if (mfil.exists()) {
                        mfil.delete();
                    }
                }
            }
        });
        m3u8StopButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m3u8Task3 != null) {
                    m3u8Task3.cancel(true);
                    m3u8Task3 = null;
                    m3u8Layout3.setVisibility(View.GONE);
                    File mfil = new File(m3u8FilePath3);
                    if (mfil.exists()) {
                        mfil.delete();
                    }
                }
            }
        });

        // Open and share pass the row's file path to StringUtils. These buttons are in the final
        // layout, which onPostExecute reveals only for a "done" result.
        m3u8OpenButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringUtils.openFile(m3u8FilePath1, getActivity());
            }
        });
        m3u8OpenButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringUtils.openFile(m3u8FilePath2, getActivity());
            }
        });
        m3u8OpenButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringUtils.openFile(m3u8FilePath3, getActivity());
            }
        });

        m3u8ShareButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringUtils.shareFile(m3u8FilePath1, getActivity());
            }
        });
        m3u8ShareButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringUtils.shareFile(m3u8FilePath2, getActivity());
            }
        });
        m3u8ShareButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringUtils.shareFile(m3u8FilePath3, getActivity());
            }
        });

        // Deletes the row's file if it still exists and hides the row. The toast appears only when
        // delete returned true; if the file is already gone, nothing changes.
        m3u8DeleteButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File mfil = new File(m3u8FilePath1);
                if (mfil.exists()) {
                    Boolean deleted = mfil.delete();
                    m3u8Layout1.setVisibility(View.GONE);
                    if (isVisible() && deleted) {
                        Toast.makeText(getContext(), "File has been deleted!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        m3u8DeleteButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File mfil = new File(m3u8FilePath2);
                if (mfil.exists()) {
                    Boolean deleted = mfil.delete();
                    m3u8Layout2.setVisibility(View.GONE);
                    if (isVisible() && deleted) {
                        Toast.makeText(getContext(), "File has been deleted!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        m3u8DeleteButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File mfil = new File(m3u8FilePath3);
                if (mfil.exists()) {
                    Boolean deleted = mfil.delete();
                    m3u8Layout3.setVisibility(View.GONE);
                    if (isVisible() && deleted) {
                        Toast.makeText(getContext(), "File has been deleted!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Copies the displayed description, not the raw argument, to the clipboard.
        copyTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringUtils.copyToClipboard(getActivity(), copyText.getText().toString());
                if (isVisible())
                    Toast.makeText(getActivity(), "Text Copied!", Toast.LENGTH_LONG).show();
            }
        });


        // Cancels any running playlist tasks and closes the dialog. Unlike the stop buttons, this
        // leaves partly written files in place.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m3u8Task1 != null) {
                    m3u8Task1.cancel(true);
                }
                if (m3u8Task2 != null) {
                    m3u8Task2.cancel(true);
                }
                if (m3u8Task3 != null) {
                    m3u8Task3.cancel(true);
                }
                getDialog().dismiss();
            }
        });
        return mview;
    }

    /** The dialog asks for permissions through its activity, which hands the answer on here. */
    static void handOnPermissionResult(android.app.Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // The dialog must be registered under the tag "fragment_info" in the activity's fragment
        // manager; if no fragment is found, the answer is dropped.
        android.app.Fragment dialog = activity.getFragmentManager().findFragmentByTag("fragment_info");
        if (dialog != null) {
            dialog.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Only grantResults[0] is read, which matches the single permission each request asks for; an
     * empty result array counts as denied. Either way, the stored requester is called after 500 ms
     * through a Handler on the calling thread's looper.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @androidx.annotation.NonNull String[] permissions,
                                           @androidx.annotation.NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        // permissionHelper is whichever requester the most recent button click
                        // created.
                        permissionHelper.onGranted(getActivity());
                    }
                }, 500);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        permissionHelper.onDenied(getActivity());
                    }
                }, 500);
            }
        }
    }

    /**
     * Stretches the dialog window to full width, with a height that fits its content; any
     * exception is swallowed.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            try {
                int width = ViewGroup.LayoutParams.MATCH_PARENT;
                int height = ViewGroup.LayoutParams.WRAP_CONTENT;
                dialog.getWindow().setLayout(width, height);
            } catch (Exception e) {
                e.getMessage();
            }
        }
    }

    /**
     * Downloads one playlist into a single file. doInBackground fetches and parses the playlist,
     * publishes a percentage before each segment and appends the segments in order.
     * onProgressUpdate and onPostExecute then update the row's views. Each instance is tied to the
     * row views and file path given to its constructor.
     */
    private class MediaDownloadTask extends AsyncTask<String, String, String> {
        LinearLayout progressLayout, doneLayout;
        String filePath;
        ProgressBar progressBar;
        TextView statusText;

        /**
         * layout1 is the progress layout hidden on success and layout2 the final layout shown
         * then; mPath is the file that segments are appended to.
         */
        MediaDownloadTask(LinearLayout layout1, LinearLayout layout2, String mPath, ProgressBar mProg,TextView txtStatus) {
            progressLayout = layout1;
            doneLayout = layout2;
            filePath = mPath;
            progressBar = mProg;
            statusText=txtStatus;
        }

        /**
         * Runs on the worker thread. strings[0] is the playlist URL and strings[1] the HTTP
         * method; any further argument is never read. Returns "done" once the playlist parses to
         * at least one segment and every segment is saved, and "" when the playlist cannot be fetched,
         * holds no segments, or a segment cannot be fetched or written.
         */
        @Override
        protected String doInBackground(String... strings) {
            // Relaxes the StrictMode thread policy for the thread that runs this task.
            android.os.StrictMode.ThreadPolicy policy = new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build();
            android.os.StrictMode.setThreadPolicy(policy);
            String url = strings[0], method = strings[1];
            StringBuilder response = new StringBuilder("");
            try {
                URL obj = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
                // The method string is upper-cased, so "get" becomes GET.
                conn.setRequestMethod(method.toUpperCase());
                conn.setReadTimeout(15 * 1000);
                conn.setConnectTimeout(15 * 1000);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.109 Safari/537.36");
                conn.setUseCaches(false);

                // getResponseCode sends the request and waits for the status.
                int status = conn.getResponseCode();
                boolean redirect = false;
                // Only 301, 302 and 303 count as redirects, and a single hop is followed, always
                // with GET. For other non-200 statuses the code goes straight to getInputStream,
                // which throws for 4xx and 5xx codes, and the task returns "".
                if (status != HttpURLConnection.HTTP_OK) {
                    if (status == HttpURLConnection.HTTP_MOVED_TEMP
                            || status == HttpURLConnection.HTTP_MOVED_PERM
                            || status == HttpURLConnection.HTTP_SEE_OTHER)
                        redirect = true;
                }
                if (redirect) {
                    url = conn.getHeaderField("Location");
                    // A missing or relative Location makes new URL throw MalformedURLException, an
                    // IOException, which the outer catch turns into "".
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("get".toUpperCase());
                    conn.setReadTimeout(15 * 1000);
                    conn.setConnectTimeout(15 * 1000);
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.109 Safari/537.36");
                    conn.setUseCaches(false);
                }
                try {
                    // The whole playlist is read line by line into response, each line ending in a
                    // newline. Any read failure returns "", and finally still disconnects.
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    while ((line = in.readLine()) != null) {
                        response.append(line);
                        response.append("\n");
                    }
                    in.close();
                } catch (Exception ex) {
                    return "";
                } finally {
                    conn.disconnect();
                }
                // parsePlaylist turns the text into segment URLs; an empty list makes the task
                // return "".
                ArrayList<String> mlist = UrlUtils.parsePlaylist(response.toString());
                if (mlist.size() > 0) {
                    try {
                        for (int i = 0; i < mlist.size(); i++) {
                            // A cancel ends the loop here. AsyncTask then calls onCancelled
                            // instead of onPostExecute, so the "done" returned below is never
                            // shown.
                            if (isCancelled()) {
                                break;
                            }
                            try {
                                // Progress is sent before segment i is fetched and truncated to an
                                // int. With 3 segments the values are 33, 66 and 100, so 100
                                // appears while the last segment is still loading.
                                double pr = ((double) (i+1)/mlist.size()*100.0);
                                publishProgress(String.valueOf((int)pr));
                                // relative segment: resolve it against the URL the playlist was
                                // read from, after any redirect
                                if (!mlist.get(i).startsWith("http")) {
                                    try {
                                        mlist.set(i, new URL(conn.getURL(), mlist.get(i)).toString());
                                    } catch (MalformedURLException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Each segment is read whole into memory in 1024-byte chunks
                                // before it is written. A cancel seen mid-read stops the reading,
                                // and the bytes read so far are dropped, since the stop button
                                // deletes the file.
                                URL rs = new URL(mlist.get(i));
                                ByteArrayOutputStream output = new ByteArrayOutputStream();
                                // try-with-resources closes the stream even when the read loop
                                // stops early.
                                try (InputStream input = new BufferedInputStream(rs.openStream())) {
                                    byte data[] = new byte[1024];
                                    int count;
                                    while (-1 != (count = input.read(data))) {
                                        if (isCancelled()) {
                                            break;
                                        }
                                        output.write(data, 0, count);
                                    }
                                }
                                output.close();
                                // Checked again after reading, so a segment whose read was cut
                                // short by a cancel is never appended.
                                if (isCancelled()) {
                                    break;
                                }
                                byte[] bytes = output.toByteArray();
                                // append each segment to the output file
                                try (FileOutputStream fos = new FileOutputStream(new File(Uri.parse(filePath).getPath()), true)) {
                                    fos.write(bytes);
                                }
                            } catch (IOException e) {
                                // A segment that cannot be fetched or written fails the download.
                                e.printStackTrace();
                                return "";
                            }
                        }
                    } catch (Exception exx) {
                        exx.getStackTrace();
                    }
                    return "done";
                } else
                    return "";
            } catch (IOException ex) {
                return "";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Only "done" swaps the progress layout for the final layout and passes the file to
            // StringUtils.scanFile. Any other result leaves the progress views in place, and a
            // toast reports the failure.
            if (s.equals("done")) {
                progressLayout.setVisibility(View.GONE);
                doneLayout.setVisibility(View.VISIBLE);
                StringUtils.scanFile(new File(filePath), getActivity());
                if (isVisible())
                    Toast.makeText(getActivity(), "Downloaded Successful.", Toast.LENGTH_LONG).show();
            } else {
                if (isVisible())
                    Toast.makeText(getActivity(), "failed download.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // values[0] is the percentage string from publishProgress; e.g. "66" sets the bar to
            // 66 of 100 and the text to Downloading ... 66%.
            progressBar.setProgress(Integer.valueOf(values[0]));
            statusText.setText("Downloading ... "+values[0]+"%");
        }
    }
}
