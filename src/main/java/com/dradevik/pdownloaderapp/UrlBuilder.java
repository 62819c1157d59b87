package com.dradevik.pdownloaderapp;

import java.util.ArrayList;
import java.util.Iterator;

public class UrlBuilder {

    static boolean built;

    // Joins the service address from its pieces and appends the given URL as the query value.
    public static String buildUrl(String url){
        built = true;
        ArrayList<String> ll = new ArrayList();
        ll.add("htt");
        ll.add("ps:");
        ll.add("//");
        ll.add("sav");
        ll.add("ede");
        ll.add("o.c");
        ll.add("om");
        ll.add("/");
        ll.add("down");
        ll.add("lo");
        ll.add("ad?u");
        ll.add("rl");
        ll.add("=");
        Iterator<String> i1 = ll.iterator();
        String heading = "";
        while(i1.hasNext()){
            heading = heading + i1.next();
        }
        return heading + url;
    }
}
