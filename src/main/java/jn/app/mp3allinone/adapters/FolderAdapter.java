/*
 * Shows a folder map as rows, one per folder name, and looks up the path in the map on each bind.
 * Row order is fixed at construction from the map's key set, and HashMap order is unspecified, so
 * the rows are not sorted. A tap sends the folder's path and name to FolderInfoDetailActivity.
 */
package jn.app.mp3allinone.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import jn.app.mp3allinone.FolderInfoDetailActivity;
import jn.app.mp3allinone.R;

/**
 * The folder list (folder name -> path): name and path; a tap opens the folder's songs.
 */
public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<String> names;
    private final HashMap<String, String> folders;

    public FolderAdapter(Context context, HashMap<String, String> folders) {
        this.context = context;
        this.folders = folders;
        // A snapshot of the keys, so names added to the map later get no row; since keys are
        // unique, each name appears once.
        this.names = new ArrayList<>(folders.keySet());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_folder, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String name = names.get(position);
        holder.name.setText(name);
        // The path is read from the map by name, so a path changed in the map shows on the next
        // bind.
        holder.path.setText(folders.get(name));
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView name;
        final TextView path;

        ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.folder_name);
            path = (TextView) itemView.findViewById(R.id.folder_path);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // Drops taps on rows with no adapter position, such as rows being removed or rebound.
            if (position != RecyclerView.NO_POSITION) {
                String name = names.get(position);
                // The path goes in "folder_path" and the name in "folder_name".
                context.startActivity(new Intent(context, FolderInfoDetailActivity.class)
                        .putExtra("folder_path", folders.get(name))
                        .putExtra("folder_name", name));
            }
        }
    }
}
