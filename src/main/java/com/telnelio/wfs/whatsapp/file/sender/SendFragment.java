/*
 * Lets the user collect a list of files, shows their combined size against a 160 MB cap, and on
 * send zips every selected file into one archive, splits it into chunks and hands the chunk files
 * to another app through a share intent. Files enter through addToSelectedFilesList and leave
 * through onMethodCallback from the adapter. Each of these updates selectedFiles, the adapter, the
 * size label and the send button together. CreateSplitsForSendingAsync reads selectedFiles on a
 * worker thread, then clears the selection on the UI thread once the share chooser has been
 * launched. A first-run preference makes asset copying happen once, before the views are built.
 */
package com.telnelio.wfs.whatsapp.file.sender;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnelio.wfs.whatsapp.file.sender.pojo.SelectedFile;
import com.telnelio.wfs.whatsapp.file.sender.utils.MultiSplitUtils;
import com.telnelio.wfs.whatsapp.file.sender.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SendFragment extends Fragment implements AdapterCallback {
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult,
     * so the two values must stay the same.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 101;

    /**
     * Set in onAttach by casting the host context, so this fragment can only be attached to a
     * MainActivity; any other host throws ClassCastException there.
     */
    MainActivity mainActivity;
    TextView tvAddFileInfo, textViewFileLimit;
    RecyclerView recyclerView;
    SelectedFileAdapter selectedFileAdapter;
    /**
     * One list instance is shared by the adapter, the size total and the background task. It holds
     * files in the order they were added, with no two entries having the same path string.
     */
    List<SelectedFile> selectedFiles = new ArrayList<>();
    Button btnAddFile;
    Button btnSendFiles;
    ImageView quizTime;
    ImageView imvUTube;
    ImageView imvShare;
    ImageView imvNoAds;
    ImageView imvRate;
    /**
     * Started in setupImgViews with an infinite repeat count, so it keeps running until
     * onDestroyView cancels it.
     */
    ObjectAnimator colorFade;

    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mainActivity = (MainActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_send, container, false);
        // preferences must be assigned before tasksForVersionUpdates runs, because that method
        // reads it.
        preferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        tasksForVersionUpdates();

        textViewFileLimit = view.findViewById(R.id.textViewFileLimit);
        tvAddFileInfo = view.findViewById(R.id.tv_send_add_files_info);
        // The adapter gets this same list, so changes show once notifyDataSetChanged is called.
        // This fragment is the AdapterCallback, and row removals come back through
        // onMethodCallback.
        selectedFileAdapter = new SelectedFileAdapter(SendFragment.this, selectedFiles);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(selectedFileAdapter);

        btnAddFile = view.findViewById(R.id.btn_add_file);
        btnAddFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding a file always goes through the storage permission check first; the
                // chooser opens only when permission is already held or is granted later.
                requestPermission();
            }
        });

        btnSendFiles = view.findViewById(R.id.btn_send_files);
        btnSendFiles.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sizes are summed in MB as a float, so a total of exactly 160.0 is sent while
                // 160.01 is refused with a toast and the list is left untouched.
                if (getTotalFilesSize() > 160f) {
                    Toast.makeText(getActivity(), "Cannot send files more than 160 MB.\nRemove some files!", Toast.LENGTH_SHORT).show();
                } else {
                    // A fresh task is created on every click because an AsyncTask instance can be
                    // executed only once.
                    new CreateSplitsForSendingAsync().execute();
                }
            }
        });

        setupImgViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // colorFade was created in onCreateView through setupImgViews, so it is non-null here.
        // Cancelling stops the infinite animation once its view is gone.
        colorFade.cancel();
    }

    private void setupImgViews(View view) {

        quizTime = view.findViewById(R.id.imageViewQuizTime);
        quizTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tries the store app's market scheme first and falls back to the web page only if
                // no activity handles that URI.
                Uri uri = Uri.parse("market://details?id=com.telnelio.quiz.time.ultimate.trivia");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the store screen off the back stack once the user leaves it,
                // and NEW_DOCUMENT with MULTIPLE_TASK open it as a separate task.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=com.telnelio.quiz.time.ultimate.trivia")));
                }
            }
        });

        imvRate = view.findViewById(R.id.imageViewRate);
        imvRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A confirmation dialog; only the positive button opens the store page, and it
                // builds that page's id from this app's own package name.
                new android.support.v7.app.AlertDialog.Builder(getActivity())
                        .setTitle("★★★★★ Rating!")
                        .setMessage("Finding 'WFS 2: WhatsApp File Sender' useful? Please take a moment to rate it on PlayStore. " +
                                "This will really help me a lot. Thanks for your support! ☺")
                        .setPositiveButton("Yes Sure", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                try {
                                    startActivity(goToMarket);
                                } catch (ActivityNotFoundException e) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                                }
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .show();
            }
        });

        imvUTube = view.findViewById(R.id.imageViewEmail);
        Drawable mDrawable = imvUTube.getDrawable();
        // This multiply tint is only the starting look. Each animator frame calls
        // ImageView.setColorFilter, which replaces the drawable's filter with the animated color.
        mDrawable.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

        // The "colorFilter" property is driven through ImageView.setColorFilter(int), with
        // ArgbEvaluator blending between the four colors. Each cycle lasts 2000 ms, then plays in
        // reverse, and repeats until the view is destroyed.
        colorFade = ObjectAnimator.ofObject(imvUTube, "colorFilter",
                new ArgbEvaluator(), Color.GREEN, Color.RED, Color.YELLOW, Color.BLUE);
        colorFade.setDuration(2000);
        colorFade.setRepeatMode(ObjectAnimator.REVERSE);
        colorFade.setRepeatCount(ObjectAnimator.INFINITE);
        colorFade.start();

        imvUTube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tries the video app's own URI scheme first, then the browser URL if no app
                // handles it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:NvB0Haw9XB0"));
                Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=NvB0Haw9XB0"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    startActivity(intentBrowser);
                }
            }
        });

        imvShare = view.findViewById(R.id.imageViewShare);
        imvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plain-text share through a system chooser. A missing handler is caught and
                // reported with a toast instead of crashing.
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Hello! Check out this super awesome file sending app for WhatsApp, " +
                        "'WFS 2: WhatsApp File Sender'!  http://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
                try {
                    getActivity().startActivity(Intent.createChooser(shareIntent, "Share 'WFS 2: WhatsApp File Sender' with friends!"));
                } catch (android.content.ActivityNotFoundException e) {
                    Toast.makeText(SendFragment.this.getActivity(), "No messaging apps available.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Only looked up here. Its visibility and click handler are set later by setupAdIcon, once
        // pro status is known.
        imvNoAds = view.findViewById(R.id.imageViewNoAds);
    }

    /**
     * Does nothing if the view has not been created yet or the fragment is detached, since both
     * imvNoAds and getActivity() are checked for null. Non-pro users see the icon, which starts
     * the purchase flow; pro users have it hidden.
     */
    void setupAdIcon(){
        final MainActivity mainActivity = (MainActivity) getActivity();
        if(imvNoAds != null && mainActivity != null){
            if(!mainActivity.isPro){
                imvNoAds.setVisibility(View.VISIBLE);
                imvNoAds.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mainActivity.startProPurchase();
                    }
                });
            }else{
                imvNoAds.setVisibility(View.GONE);
            }
        }
    }

    // check if permission for writing to phone storage has been set
    private void requestPermission() {
        // if we have not been granted permission, request it
        if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Requested through the Fragment rather than the Activity, so the result is delivered
            // to this fragment's onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        } else {
            // we have permission, show the file chooser dialog
            FileChooserFragment fileChooserFragment = new FileChooserFragment();
            // Shown on the child fragment manager under a fixed tag, so it lives and dies with
            // this fragment.
            fileChooserFragment.show(getChildFragmentManager(), "FileChooserFragment");
        }
    }

    // callback method if and once user grants storage permission
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // An empty grantResults array means the request was interrupted, and it is treated
                // the same as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, yay! Now show file chooser dialog
                    FileChooserFragment fileChooserFragment = new FileChooserFragment();
                    fileChooserFragment.show(getChildFragmentManager(), "FileChooserFragment");

                } else {
                    // file access permission required for WFS to work, show toast
                    Toast.makeText(getActivity(), "Storage permission required for WFS to work!", Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * Add a file to the list of files to be split and sent
     */

    public void addToSelectedFilesList(SelectedFile selectedFile) {
        // check if file with same path already exists
        if (!containsFile(selectedFiles, selectedFile.getFilePath())) {
            // Duplicates are detected by exact path string only, so two different path strings for
            // the same file are both added.
            selectedFiles.add(selectedFile);
            // update textViewFileLimit
            float totalFileSize = getTotalFilesSize();
            // Formats with two decimals, e.g. a 12.5 MB total shows as "12.50/160MB"; the decimal
            // separator follows the default locale.
            textViewFileLimit.setText(String.format("%.02f", totalFileSize) + "/160MB");
            // if total size of selected files is over 160mb, set text color to red
            if (totalFileSize > 160) {
                textViewFileLimit.setTextColor(getResources().getColor(R.color.darkred));
            } else {
                textViewFileLimit.setTextColor(getResources().getColor(R.color.darkgreen));
            }
            Toast.makeText(getActivity(), "File: " + selectedFile.getFileName() + " added", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mainActivity, selectedFile.getFileName() + " already added", Toast.LENGTH_SHORT).show();
        }
        // After either branch above the list holds at least one file, so this enables sending and
        // hides the empty-list hint.
        if (selectedFiles.size() > 0) {
            // enable send button
            btnSendFiles.setEnabled(true);
            tvAddFileInfo.setVisibility(View.GONE);
        } else {
            // disable send button
            btnSendFiles.setEnabled(false);
        }
        selectedFileAdapter.notifyDataSetChanged();
    }

    /**
     * Plain sum of each file's MB size; an empty list gives 0. For example, 100.5 + 70 gives
     * 170.5, which is over the cap.
     */
    private float getTotalFilesSize() {
        // compute total file size from all selected files
        float totalFileSize = 0f;
        for (SelectedFile f : selectedFiles) {
            totalFileSize += f.getFileSizeInMB();
        }
        return totalFileSize;
    }

    @Override
    public void onMethodCallback(int position) {
        // position is the adapter row index; removing it shifts every later file up by one, which
        // notifyDataSetChanged then redraws.
        selectedFiles.remove(position);
        selectedFileAdapter.notifyDataSetChanged();
        if (selectedFiles.size() == 0) {
            tvAddFileInfo.setVisibility(View.VISIBLE);
            btnSendFiles.setEnabled(false);
        }
        // update textViewFileLimit
        float totalFileSize = getTotalFilesSize();
        textViewFileLimit.setText(String.format("%.02f", totalFileSize) + "/160MB");
        // if total size of selected files is under 160mb, set text color to dark green
        if (totalFileSize < 160) {
            textViewFileLimit.setTextColor(ContextCompat.getColor(getActivity(), R.color.darkgreen));
        }
    }

    /**
     * Resets the list, the hint and the label, but leaves the send button to the caller, which
     * disables it after sharing.
     */
    private void clearSelectedFiles() {
        selectedFiles.clear();
        selectedFileAdapter.notifyDataSetChanged();
        // set the textView back for adding files
        tvAddFileInfo.setVisibility(View.VISIBLE);
        // update textViewFileLimit
        textViewFileLimit.setText("0/160MB");
        textViewFileLimit.setTextColor(ContextCompat.getColor(getActivity(), R.color.darkgreen));
    }

    /**
     * Linear scan that skips null entries and stops at the first path match; every non-null entry
     * must have a non-null path, or equals throws.
     */
    public static boolean containsFile(Collection<SelectedFile> c, final String filepath) {
        for (SelectedFile o : c) {
            if (o != null && o.getFilePath().equals(filepath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * onPreExecute shows a blocking dialog on the UI thread, doInBackground zips and then splits,
     * and onPostExecute sends the chunk paths to a share intent or reports failure.
     */
    class CreateSplitsForSendingAsync extends AsyncTask<Void, Void, ArrayList<String>> {
        /**
         * Built when the task object is created, using the host activity. Being non-cancelable, it
         * stops the user from changing the selection while the worker thread reads it.
         */
        ProgressDialog pd = new ProgressDialog(SendFragment.this.mainActivity);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Packing the files for sending. Please wait....");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected ArrayList<String> doInBackground(Void... voids) {

            // first create dirs
            Utils.dirChecker(Utils.PATH_TEMP_SPLIT_FILES_FOLDER);

            // zip selected files //
            String[] paths = new String[selectedFiles.size()];
            // Paths are copied in list order; the blocking dialog keeps selectedFiles from
            // changing while they are read here.
            for (int i = 0; i < selectedFiles.size(); ++i) {
                paths[i] = selectedFiles.get(i).getFilePath();
            }

            try {
                // zip all selected files to one temp zip file
                Utils.zip(paths, Utils.PATH_ZIP_FILE);

                // split the created zip file to chunks
                return MultiSplitUtils.split(SendFragment.this.mainActivity,
                        Utils.PATH_ZIP_FILE, Utils.PATH_TEMP_SPLIT_FILES_FOLDER);


            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached only when zipping or splitting throws IOException. onPostExecute then tells
            // the user and keeps the selection.
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<String> list) {
            super.onPostExecute(list);
            if (list != null) {
                // Several chunks go out as an ArrayList of Uris with ACTION_SEND_MULTIPLE; a
                // single chunk uses ACTION_SEND with one Uri.
                if (list.size() > 1) {
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                    intent.setType("audio/mp3");

                    ArrayList<Uri> uris = new ArrayList<>();
                    for (String f : list) {
                        // Each chunk path is turned into a file scheme Uri.
                        uris.add(Uri.fromFile(new File(f)));
                    }

                    intent.putExtra(Intent.EXTRA_STREAM, uris);
                    // Limits the share to the com.whatsapp package, so the chooser lists only that
                    // app's targets.
                    intent.setPackage("com.whatsapp");

                    // set title for Intent.createChooser
                    Intent chooser = Intent.createChooser(intent, "Alex");

                    startActivity(chooser);
                } else {
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("audio/mp3");

                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(list.get(0))));
                    intent.setPackage("com.whatsapp");

                    // set title for Intent.createChooser
                    Intent chooser = Intent.createChooser(intent, "Alex");

                    startActivity(chooser);
                }
                Toast.makeText(SendFragment.this.mainActivity, "Select the person whom you want to send the files to...",
                        Toast.LENGTH_LONG).show();
            } else {
                // Dismissed here because the early return skips the dismiss shared with the
                // success path below.
                pd.dismiss();
                Toast.makeText(SendFragment.this.mainActivity, "Could not pack the files. Please try again.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            // Once sharing has started, the list is emptied and sending disabled.
            pd.dismiss();
            // Runs right after the chooser is launched, not after the share finishes, so sending
            // again needs a new selection.
            clearSelectedFiles();
            btnSendFiles.setEnabled(false);
        }
    }

    private void tasksForVersionUpdates() {
        if (preferences.getBoolean("first_run", true)) {
            // Runs only while first_run is unset or true. The flag is stored only after copyAssets
            // returns, so an exception there leaves it set and the copy is tried again on a later
            // launch.
            Utils.copyAssets(mainActivity);
            editor = preferences.edit();
            editor.putBoolean("first_run", false);
            // apply writes the flag in the background, but later getBoolean calls already see the
            // new value in memory.
            editor.apply();
        }
    }
}
