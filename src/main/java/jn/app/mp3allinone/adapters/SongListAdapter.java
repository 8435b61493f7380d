package jn.app.mp3allinone.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import jn.app.mp3allinone.R;
import jn.app.mp3allinone.models.Song;

/**
 * The merge list of MergeMp3: one row per song, in list order, each with the drag handle
 * R.id.reorder. It shows the caller's own list, so changes made to that list show on notify.
 */
public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.ItemHolder> {

    public List<Song> songs;
    private final Context context;

    public SongListAdapter(Context context, List<Song> songs) {
        this.context = context;
        this.songs = songs;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.merge_list_item, parent, false);
        return new ItemHolder(v);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        Song song = songs.get(position);
        holder.title.setText(song.title);
        holder.artist.setText(song.artist);
    }

    @Override
    public int getItemCount() {
        return songs != null ? songs.size() : 0;
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {
        TextView title, artist;

        public ItemHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.song_title);
            artist = (TextView) view.findViewById(R.id.song_artist);
        }
    }
}
