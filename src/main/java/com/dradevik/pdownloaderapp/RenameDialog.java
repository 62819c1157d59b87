/*
 * Shows a dialog that renames one file on disk and keeps its extension. The path comes in through
 * the fragment arguments set by newInstance. onCreateDialog splits the name into a base and an
 * extension and stores them in fields. The Change button's listener reads those fields to build
 * the new path, rename the file and refresh the media store. The host activity is taken as the
 * OnRenameListener in onAttach, so it hears about a finished rename.
 */
package com.dradevik.pdownloaderapp;

import util.StringUtils;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.File;

public class RenameDialog extends DialogFragment {

    private OnRenameListener listener;

    /**
     * These are filled in onCreateDialog and read later by the Change button, so they carry the
     * parsed name from dialog creation to the click.
     */
    String extension = "", filePath = "", baseName = "", fullName = "";

    public static RenameDialog newInstance(String filepath) {
        RenameDialog frag = new RenameDialog();
        Bundle args = new Bundle();
        args.putString("filepath", filepath);
        frag.setArguments(args);
        return frag;
    }

    public interface OnRenameListener {
        void onComplete();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText editText = new EditText(getActivity());

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        editText.setLayoutParams(lp);

        filePath = getArguments().getString("filepath");

        // The pattern matches the run of non-slash characters at the end of the path, so
        // "/sdcard/App/clip.mp4" gives "clip.mp4".
        fullName = StringUtils.extractFirst(filePath, "([^/]+$)");

        // This splits the name at its last dot, so "a.b.mp4" gives base "a.b" and extension "mp4".
        // A name with no dot makes lastIndexOf return -1, so the second substring throws. The
        // catch then sets the extension to "emptyorerror", which the Change button refuses.
        try {
            extension = fullName.substring(fullName.lastIndexOf(".") + 1);
            baseName = fullName.substring(0, fullName.lastIndexOf("."));
        } catch (Exception e) {
            baseName = "";
            extension = "emptyorerror";
        }

        editText.setText(baseName);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Change Name :");
        builder.setView(editText);
        builder.setPositiveButton("Change", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // The rename is declined when the name couldn't be split or when the text
                        // still equals the original base name.
                        if (extension.equals("emptyorerror") || baseName.equals(editText.getText().toString())){
                            Toast.makeText(getActivity(), "Sorry we aren't able to rename your file.", Toast.LENGTH_LONG).show();
                        }else {
                            try {
                                File from = new File(Uri.parse(filePath).getPath());
                                // Removing the old name from the path text and appending the typed
                                // text plus the old extension turns "/sdcard/App/clip.mp4" with
                                // input "trip" into "/sdcard/App/trip.mp4".
                                File to = new File(Uri.parse(filePath.replace(fullName, "") + editText.getText().toString() + '.' + extension).getPath());
                                // Only a successful rename drops the old media store entry, scans
                                // the new file and notifies the host.
                                if (from.renameTo(to))
                                {
                                    StringUtils.removeFromMediaStore(from, getActivity());
                                    StringUtils.scanFile(to, getActivity());
                                    listener.onComplete();
                                    Toast.makeText(getActivity(), "Renamed Successful.", Toast.LENGTH_SHORT).show();
                                }else{
                                    Toast.makeText(getActivity(), "There is a problem to rename your file. please try again!", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception exception) {
                                Toast.makeText(getActivity(), "There is a problem to rename your file. please try again!", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    /**
     * The host activity is taken as the listener. A host that doesn't implement OnRenameListener
     * leaves listener unset, because the ClassCastException built in the catch is caught at once
     * and attaching goes on.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if(activity instanceof Activity) {
            try {
                listener = (OnRenameListener)activity;
            } catch(ClassCastException e){
                try{
                    throw new ClassCastException(activity.toString() + " must implement OnCompleteListener");
                }catch (Exception ee){
                }
            }
        }
    }
}
