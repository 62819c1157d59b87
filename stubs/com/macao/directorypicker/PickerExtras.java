// Stand-in for the directory picker library's extra names (library not available).
package com.macao.directorypicker;

public class e_2 {
    /** Only-folders flag. */
    public static final String a = "onlyDirs";
    /** Request code. */
    public static final String e = "requestCode";
    /** Chosen folder, an absolute path. */
    public static final String f = "chosenDir";
}
