/*
 * Binds each PlaylistInfo to an item_playlist row with its name and a song-count line formatted
 * from a string resource. The public list belongs to the caller and is read on every bind. The
 * adapter handles no taps.
 */
package jn.app.mp3allinone.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import jn.app.mp3allinone.R;
import jn.app.mp3allinone.models.PlaylistInfo;

/**
 * The playlists: name and number of songs.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    private final Context context;
    public ArrayList<PlaylistInfo> playlists;

    public PlaylistAdapter(Context context, ArrayList<PlaylistInfo> playlists) {
        this.context = context;
        this.playlists = playlists;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_playlist, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PlaylistInfo playlist = playlists.get(position);
        holder.name.setText(playlist.name);
        // playlist_songs is formatted with songCount as its single argument; for example, 12 fills
        // the placeholder with 12.
        holder.count.setText(context.getString(R.string.playlist_songs, playlist.songCount));
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    /**
     * Static because, without click handling, it needs nothing from the adapter.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView count;

        ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.playlist_name);
            count = (TextView) itemView.findViewById(R.id.playlist_count);
        }
    }
}
