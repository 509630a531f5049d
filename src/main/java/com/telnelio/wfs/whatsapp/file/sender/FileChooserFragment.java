/*
 * The listing lives in two shared fields: the current folder, and the names list that the adapter
 * wraps. Each move clears and refills that same list, then notifies the adapter. A tapped name is
 * resolved against the folder shown at the moment of the tap.
 */
package com.telnelio.wfs.whatsapp.file.sender;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telnelio.wfs.whatsapp.file.sender.pojo.SelectedFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists one folder at a time, starting at the external storage root. A folder opens in place; a
 * file goes to the parent SendFragment and closes the chooser.
 */
public class FileChooserFragment extends DialogFragment {
    /**
     * Shown first in any folder that has a parent, and mapped back to that parent when tapped.
     */
    private static final String UP = "..";

    private File folder = Environment.getExternalStorageDirectory();
    private final List<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built before the first list() call, because list() notifies this adapter.
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names);
        ListView listView = new ListView(getActivity());
        // Gives the list a fixed id so it can be found among the dialog's views.
        listView.setId(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = names.get(position);
                open(name.equals(UP) ? folder.getParentFile() : new File(folder, name));
            }
        });
        list(folder);
        return new AlertDialog.Builder(getActivity()).setView(listView).create();
    }

    private void open(File file) {
        // A folder relists in place and keeps the dialog open.
        if (file.isDirectory()) {
            list(file);
        } else {
            ((SendFragment) getParentFragment()).addToSelectedFilesList(new SelectedFile(file));
            // The dialog closes only after a file was handed over; the chooser must be shown as a
            // child of a SendFragment, or the cast throws ClassCastException.
            dismiss();
        }
    }

    private void list(File dir) {
        // Set first so that later taps resolve against this folder.
        folder = dir;
        names.clear();
        // A path with no parent, such as the file system root, gets no up entry.
        if (dir.getParentFile() != null) {
            names.add(UP);
        }
        // null when the folder can't be read
        String[] children = dir.list();
        if (children != null) {
            // Plain String order, so upper-case names sort first, e.g. "B.txt" before "a.txt".
            Arrays.sort(children);
            names.addAll(Arrays.asList(children));
        }
        adapter.notifyDataSetChanged();
    }
}
