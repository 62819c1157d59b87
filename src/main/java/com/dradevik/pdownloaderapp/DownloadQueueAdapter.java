/*
 * Shows queued DownloadManager downloads as RecyclerView rows, one row per id in a list that the
 * caller passes in and that the adapter changes in place. Binding a row tags its title view with
 * the id and starts a background thread that polls DownloadManager for that id. The thread posts
 * the title, path, size and percent to the UI thread. When the status turns successful or failed,
 * or the user taps the row's remove control, the id leaves both this list and
 * MainActivity.downloadIds, and the adapter reports the removal. A polling thread quits once its
 * title view's tag no longer matches its id, so a recycled row stops the old poller.
 */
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

    /**
     * Titles longer than this many characters are cut to their first 19 characters in the row.
     */
    private int titleMaxLength = 19;
    private ArrayList<Long> downloadIds;
    Activity activity;

    public DownloadQueueAdapter(Activity activity, ArrayList<Long> downloadIds) {


        // The caller's list is kept itself, not copied, so removals made here also change the
        // caller's list, and getItemCount follows it.
        this.downloadIds = downloadIds;
        this.activity = activity;
    }

    /**
     * Maps the URL's file extension to a MIME type through the platform MimeTypeMap, and returns
     * null when the extension is missing or unknown; for example, a URL ending in .mp4 gives
     * video/mp4.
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
        // attachToRoot is false because RecyclerView adds the row itself, while the parent still
        // supplies the layout params.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_queue_adapter,
                viewGroup, false);
        return new DownloadQueueAdapter.QueueViewHolder(view);
    }

    /**
     * Polls DownloadManager on a new thread with no delay between queries. It stops on success, on
     * failure, when an exception reaches the outer catch, or once its row is bound to another
     * download. A finished download leaves the lists on the main thread.
     */
    void trackDownload(final TextView titleView, final TextView pathView, final ProgressBar progressBar, final TextView sizeView, final TextView percentView, final Long downloadId, final Activity activity, final int position) {
        new Thread(new Runnable() {

            @Override
            public void run() {

                boolean downloading = true;
                // Runs on the UI thread through runOnUiThread, so the list edits and notifications
                // happen on the main thread, which is also where onClick edits the list.
                final Runnable leaveQueue = new Runnable() {
                    public void run() {
                        // The row's current index: the one captured at bind time is stale once
                        // rows have left.
                        int index = downloadIds.indexOf(downloadId);
                        // Because downloadId is a Long, the call resolves to remove(Object) and
                        // removes the id itself, not the entry at that index.
                        downloadIds.remove(downloadId);
                        MainActivity.downloadIds.remove(downloadId);
                        notifyItemRemoved(index);
                        notifyItemRangeChanged(index, downloadIds.size());
                        // Comes after the finer notifications and makes RecyclerView rebind every
                        // row.
                        notifyDataSetChanged();
                    }
                };
                try {


                    // The tag check ends the loop once onBindViewHolder has given this title view
                    // a different id.
                    while (downloading && downloadId.equals(titleView.getTag())) {
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(downloadId);

                        // Each pass builds a new query and cursor; the cursor is closed at the end
                        // of the pass.
                        DownloadManager downloadManager =
                                (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                        Cursor cursor = downloadManager.query(q);
                        // If DownloadManager no longer knows the id, the cursor is empty and the
                        // column reads below throw, which ends the thread through the outer catch.
                        cursor.moveToFirst();
                        // Byte counts are read as long, so sizes above 2 GB fit.
                        long bytes_downloaded = cursor.getLong(cursor
                                .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        long bytes_total = cursor.getLong(cursor.
                                getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        final String localpath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        final String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));

                        // Only the successful and failed states end polling; pending, running and
                        // paused states fall to the progress branch.
                        if (cursor.getInt(cursor
                                .getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                            downloading = false;
                            activity.runOnUiThread(leaveQueue);

                        } else if (cursor.getInt(cursor
                                .getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                            downloading = false;
                            activity.runOnUiThread(leaveQueue);

                        } else {
                            // The 100l literal makes the multiplication long, so large files do
                            // not overflow. A total of 0 or less (not known yet) shows 0%.
                            final int dl_progress = bytes_total > 0 ? (int) ((bytes_downloaded * 100l) / bytes_total) : 0;
                            // For example, 512 of 2048 bytes gives 51200 / 2048 = 25, shown as 25%
                            // and as progress 25 on a bar whose max is 100.
                            activity.runOnUiThread(new Runnable() {
                                public void run() {

                                    // A 25-character title shows as its first 19 characters; a
                                    // shorter title shows whole.
                                    titleView.setText(title.length() > titleMaxLength ? title.substring(0, titleMaxLength) : title);
                                    pathView.setText(localpath);
                                    // formatSize receives the percentage and the total in bytes,
                                    // not the count of bytes downloaded so far.
                                    sizeView.setText(StringUtils.formatSize(dl_progress, bytes_total));
                                    percentView.setText(String.valueOf(dl_progress) + "%");
                                    progressBar.setProgress(dl_progress);
                                }
                            });

                        }
                        cursor.close();

                    }

                } catch (Exception e3) {
                    e3.getMessage();
                }
            }

        }).start();

    }

    @Override
    public void onBindViewHolder(DownloadQueueAdapter.QueueViewHolder queueViewHolder, int i) {

        try {
            // Errors while starting tracking are ignored, and the row keeps its last shown values. A
            // row already bound to this download keeps its polling thread.
            if (!downloadIds.get(i).equals(queueViewHolder.titleView.getTag())) {
                queueViewHolder.titleView.setTag(downloadIds.get(i));
                trackDownload(queueViewHolder.titleView, queueViewHolder.pathView, queueViewHolder.progressBar, queueViewHolder.sizeView, queueViewHolder.percentView, downloadIds.get(i), activity, i);
            }
        } catch (Exception e) {

        }

    }

    @Override
    public int getItemCount() {
        return downloadIds.size();
    }

    /**
     * Holds one row's views. A tap on the remove control goes to onClick below, which uses the
     * enclosing adapter's list and activity.
     */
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
            // The bar runs from 0 to 100 to match the percent computed by the polling thread.
            progressBar.setProgress(0);
            progressBar.setMax(100);

        }

        @Override
        public void onClick(View view) {

            if (R.id.remover == view.getId()) {
                try {
                    DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

                    // The position is read once: after notifyItemRemoved the holder has none.
                    // MainActivity.downloadIds loses the same id.
                    int position = getAdapterPosition();
                    Long id = downloadIds.get(position);
                    // Cancels the download and deletes it from DownloadManager; the row's polling
                    // thread then finds an empty cursor.
                    manager.remove(id);
                    // The int argument selects remove(int), so this removes by index, unlike the
                    // removal by id in leaveQueue.
                    downloadIds.remove(position);
                    DownloadQueueAdapter.this.notifyItemRemoved(position);
                    DownloadQueueAdapter.this.notifyItemRangeChanged(position, downloadIds.size());
                    MainActivity.downloadIds.remove(id);
                } catch (Exception e) {

                }

            }
        }
    }

}
