/*
 * Shows each SelectedFile as a row with its name and its size in MB. A remove tap is reported
 * through the AdapterCallback with the row's position. The adapter keeps the caller's list itself,
 * so the caller changes that list and then notifies the adapter.
 */
package com.telnelio.wfs.whatsapp.file.sender;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telnelio.wfs.whatsapp.file.sender.pojo.SelectedFile;

import java.util.List;

public class SelectedFileAdapter extends RecyclerView.Adapter<SelectedFileAdapter.ViewHolder> {
    private final AdapterCallback adapterCallback;
    private final List<SelectedFile> selectedFiles;

    public SelectedFileAdapter(AdapterCallback adapterCallback, List<SelectedFile> selectedFiles) {
        this.adapterCallback = adapterCallback;
        this.selectedFiles = selectedFiles;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_selected_file, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        SelectedFile selectedFile = selectedFiles.get(position);
        holder.tvFileName.setText(selectedFile.getFileName());
        // Two decimals, e.g. a size of 1.5 gives "1.50 MB".
        holder.tvFileSize.setText(String.format("%.02f MB", selectedFile.getFileSizeInMB()));
        // Set on every bind, replacing the listener of a recycled holder.
        holder.btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so a row that moved up after an earlier
                // removal still reports its current index.
                adapterCallback.onMethodCallback(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return selectedFiles.size();
    }

    /**
     * Holds the row's views, looked up once per inflated row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvFileName, tvFileSize;
        final Button btnRemove;

        ViewHolder(View view) {
            super(view);
            tvFileName = view.findViewById(R.id.tv_file_name);
            tvFileSize = view.findViewById(R.id.tv_file_size);
            btnRemove = view.findViewById(R.id.btn_remove_file);
        }
    }
}
