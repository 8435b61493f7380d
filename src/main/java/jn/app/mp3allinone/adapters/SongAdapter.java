/*
 * Shows a song list as title and artist rows and reports taps to a listener set after
 * construction. updateSongs swaps in a new list, which lets screens such as the search filter
 * change what is shown without building a new adapter. Bind and tap both read the current list, so
 * a tap resolves against the list that was set last.
 */
package jn.app.mp3allinone.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jn.app.mp3allinone.R;
import jn.app.mp3allinone.listener.SongSelectionListener;
import jn.app.mp3allinone.models.Song;

/**
 * The song list of the tool screens (converter, cutter, omitter, tag editor, merger, mixer): one row
 * per song with its title and artist; a tap hands the song and its position to the listener.
 */
public class SongAdapter extends RecyclerView.Adapter<SongAdapter.ViewHolder> {

    private final Context context;
    private List<Song> songs;
    /**
     * Public and set after construction; while it is null, taps are ignored.
     */
    public SongSelectionListener listener;

    public SongAdapter(Context context, List<Song> songs) {
        this.context = context;
        this.songs = songs;
    }

    /**
     * Keeps the given list itself, not a copy, and redraws all rows; later changes to that list
     * show on the next notify.
     */
    public void updateSongs(ArrayList<Song> songs) {
        this.songs = songs;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_song_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Song song = songs.get(position);
        holder.title.setText(song.title);
        holder.artist.setText(song.artist);
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final TextView artist;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.SongTitleTextView);
            artist = (TextView) itemView.findViewById(R.id.SongArtistTextView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                // position indexes the current list, not any full list the caller keeps: after a
                // filter, position 0 is the first match.
                listener.onSongSelected(songs.get(position), position);
            }
        }
    }
}
