package com.dradevik.pdownloaderapp;

import java.util.ArrayList;

/**
 * The media of one post: its image links, its video links and its text.
 */
public class LinkBundle {
    private ArrayList<String> links;
    private ArrayList<String> titles;
    private String label;

    public LinkBundle(ArrayList<String> links, ArrayList<String> titles, String label) {
        this.links = links;
        this.titles = titles;
        this.label = label;
    }

    public ArrayList<String> getLinks() {
        return links;
    }

    public ArrayList<String> getTitles() {
        return titles;
    }

    public String getLabel() {
        return label;
    }
}
