package com.dradevik.pdownloaderapp;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

public class MediaStatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    File[] files;

    public MediaStatusAdapter(Activity activity, File[] files) {
        this.files = files;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 0;
    }
}
