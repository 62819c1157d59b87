// Stand-in for the directory picker library's extra names (library not available).
package com.macao.directorypicker;

public class PickerExtras {
    /** Only-folders flag. */
    public static final String ONLY_DIRS = "onlyDirs";
    /** Request code. */
    public static final String REQUEST_CODE = "requestCode";
    /** Chosen folder, an absolute path. */
    public static final String CHOSEN_DIR = "chosenDir";
}
