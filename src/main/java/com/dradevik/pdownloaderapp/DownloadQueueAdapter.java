package com.dradevik.pdownloaderapp;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import util.StringUtils;

public class DownloadQueueAdapter extends RecyclerView.Adapter<DownloadQueueAdapter.QueueViewHolder> {

    private int titleMaxLength = 19;
    private ArrayList<Long> downloadIds;
    Activity activity;

    public DownloadQueueAdapter(Activity activity, ArrayList<Long> downloadIds) {


        this.downloadIds = downloadIds;
        this.activity = activity;
    }

    /**
     * Returns null when the URL has no extension or the extension has no known MIME type.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    @Override
    public DownloadQueueAdapter.QueueViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_queue_adapter,
                viewGroup, false);
        return new DownloadQueueAdapter.QueueViewHolder(view);
    }

    /**
     * Each bind starts a new thread that queries DownloadManager with no delay between queries. It
     * stops only on success, on failure, or when an exception reaches the outer catch.
     */
    void trackDownload(final TextView titleView, final TextView pathView, final ProgressBar progressBar, final TextView sizeView, final TextView percentView, final Long downloadId, final Activity activity, final int position) {
        new Thread(new Runnable() {

            @Override
            public void run() {

                boolean downloading = true;
                try {


                    while (downloading) {
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(downloadId);

                        DownloadManager downloadManager =
                                (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                        Cursor cursor = downloadManager.query(q);
                        cursor.moveToFirst();
                        // Byte counts are read as int, so sizes above the int range do not fit.
                        int bytes_downloaded = cursor.getInt(cursor
                                .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        int bytes_total = cursor.getInt(cursor.
                                getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        final String localpath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        final String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));

                        if (cursor.getInt(cursor
                                .getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                            downloading = false;
                            notifyItemRemoved(position);
                            notifyItemRangeChanged(position, downloadIds.size());
                            // The id itself is removed: position is the index captured at bind
                            // time, and rows may have left since.
                            downloadIds.remove(downloadId);
                            MainActivity.downloadIds.remove(downloadId);
                            notifyDataSetChanged();

                        } else if (cursor.getInt(cursor
                                .getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                            downloading = false;
                            notifyItemRemoved(position);
                            notifyItemRangeChanged(position, downloadIds.size());
                            downloadIds.remove(downloadId);
                            MainActivity.downloadIds.remove(downloadId);
                            notifyDataSetChanged();

                        } else {
                            // The 100l literal makes the multiplication long, so large files do
                            // not overflow int. For example, 30,000,000 * 100 = 3,000,000,000,
                            // which is above the int maximum. A total of 0 throws
                            // ArithmeticException, which the outer catch takes, and polling for
                            // this row stops.
                            final int dl_progress = (int) ((bytes_downloaded * 100l) / bytes_total);
                            activity.runOnUiThread(new Runnable() {
                                public void run() {

                                    // Titles longer than titleMaxLength (19) are cut to their
                                    // first 19 characters.
                                    titleView.setText(title.length() > titleMaxLength ? title.substring(0, titleMaxLength) : title);
                                    pathView.setText(localpath);
                                    sizeView.setText(StringUtils.formatSize(dl_progress, bytes_total));
                                    percentView.setText(String.valueOf(dl_progress) + "%");
                                    progressBar.setProgress(dl_progress);
                                }
                            });

                            cursor.close();
                        }

                    }

                } catch (Exception e3) {
                    // Any exception ends the polling loop without a message.
                    e3.getMessage();
                }
            }

        }).start();

    }

    @Override
    public void onBindViewHolder(DownloadQueueAdapter.QueueViewHolder queueViewHolder, int i) {

        try {
            // Errors while starting tracking are ignored, and the row keeps its last shown values.
            trackDownload(queueViewHolder.titleView, queueViewHolder.pathView, queueViewHolder.progressBar, queueViewHolder.sizeView, queueViewHolder.percentView, downloadIds.get(i), activity, i);
        } catch (Exception e) {

        }

    }

    @Override
    public int getItemCount() {
        return downloadIds.size();
    }

    class QueueViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private ProgressBar progressBar;

        LinearLayout removeView;
        TextView titleView, pathView, sizeView, percentView;

        public QueueViewHolder(View itemView) {

            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            pathView = (TextView) itemView.findViewById(R.id.path);
            sizeView = (TextView) itemView.findViewById(R.id.megabyte);
            percentView = (TextView) itemView.findViewById(R.id.percentage);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
            removeView = (LinearLayout) itemView.findViewById(R.id.remover);
            removeView.setOnClickListener(this);
            // A maximum of 100 matches the percentage computed in trackDownload.
            progressBar.setProgress(0);
            progressBar.setMax(100);

        }

        @Override
        public void onClick(View view) {

            if (R.id.remover == view.getId()) {
                try {
                    String name = "download";

                    // "download" is the value of Context.DOWNLOAD_SERVICE.
                    DownloadManager manager = ((DownloadManager) activity.getSystemService(name));

                    // The id is removed from DownloadManager before it is dropped from the local
                    // list, because the index must still point at it. MainActivity.downloadIds is
                    // removed at the same index.
                    manager.remove(downloadIds.get(getAdapterPosition()));
                    downloadIds.remove(getAdapterPosition());
                    DownloadQueueAdapter.this.notifyItemRemoved(getAdapterPosition());
                    DownloadQueueAdapter.this.notifyItemRangeChanged(getAdapterPosition(), downloadIds.size());
                    MainActivity.downloadIds.remove(getAdapterPosition());
                } catch (Exception e) {

                }

            }
        }
    }

}
