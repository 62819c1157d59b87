package util;

import java.util.ArrayList;

public class UrlUtils {

    /** The first http(s) link in typed or shared text, or "". */
    public static String cleanUrl(String text) {
        return StringUtils.extractFirst(text, "(https?://[^\\s\"']+)");
    }

    /** Last path segment of a URL, without query or fragment. */
    public static String fileNameFromUrl(String url) {
        String path = url.split("[?#]")[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Extension of the URL's file name with its dot, or "". */
    public static String getExtension(String url) {
        String name = fileNameFromUrl(url);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    public static String baseUrl(String protocol, String host) {
        return protocol + "://" + host;
    }

    /** The entries of an m3u8 playlist: its non-empty lines that are not tags or comments. */
    public static ArrayList<String> parsePlaylist(String playlist) {
        ArrayList<String> links = new ArrayList<>();
        for (String line : playlist.split("\\r?\\n")) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                links.add(line);
            }
        }
        return links;
    }
}
