/*
 * Binds a fixed array of status files to RecyclerView rows. Each row shows a video thumbnail or a
 * Picasso-loaded image, plus a video marker. One listener on the holder tells a tap on the row
 * from a tap on Save. Saving copies the file into MainActivity's download folder under the same
 * name and then asks the media scanner to index the copy.
 */
package com.dradevik.pdownloaderapp;

import android.app.Activity;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import util.StringUtils;

/**
 * One row per status file: its preview (a video is marked as one), a tap opens it, Save copies it
 * into the download folder and adds it to the media store.
 */
public class MediaStatusAdapter extends RecyclerView.Adapter<MediaStatusAdapter.StatusViewHolder> {
    File[] files;
    Activity activity;

    public MediaStatusAdapter(Activity activity, File[] files) {
        this.activity = activity;
        this.files = files;
    }

    @Override
    public StatusViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StatusViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.media_status_row, parent, false));
    }

    @Override
    public void onBindViewHolder(StatusViewHolder holder, int position) {
        File file = files[position];
        boolean video = StringUtils.isVideo(file.getName());
        // INVISIBLE keeps the marker's space, so rows line up whether or not they hold a video.
        holder.videoView.setVisibility(video ? View.VISIBLE : View.INVISIBLE);
        if (video) {
            // The thumbnail is decoded on the main thread during bind. A null result clears the
            // preview.
            holder.previewView.setImageBitmap(ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Images.Thumbnails.MINI_KIND));
        } else {
            Picasso.with(activity).load(file).into(holder.previewView);
        }
    }

    @Override
    public int getItemCount() {
        return files.length;
    }

    void save(File file) {
        File dir = new File(MainActivity.downloadFolder(activity));
        // The result of mkdirs is ignored. If the folder cannot be made, opening the
        // FileOutputStream fails and the catch shows the error toast.
        dir.mkdirs();
        // The copy keeps the source name, so saving the same status twice overwrites the earlier
        // copy.
        File copy = new File(dir, file.getName());
        try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            // The loop ends when read returns -1 at end of file, and each pass writes only the n
            // bytes actually read.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            StringUtils.scanFile(copy, activity);
            Toast.makeText(activity, "Saved to " + copy.getPath(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(activity, "Could not save this status.", Toast.LENGTH_SHORT).show();
        }
    }

    class StatusViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView previewView;
        TextView videoView;
        Button saveButton;

        StatusViewHolder(View itemView) {
            super(itemView);
            previewView = (ImageView) itemView.findViewById(R.id.preview);
            videoView = (TextView) itemView.findViewById(R.id.video);
            saveButton = (Button) itemView.findViewById(R.id.save);
            itemView.setOnClickListener(this);
            saveButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so the index follows the row's current place in
            // the list.
            File file = files[getAdapterPosition()];
            if (view == saveButton) {
                save(file);
            } else {
                StringUtils.openFile(file.getPath(), activity);
            }
        }
    }
}
