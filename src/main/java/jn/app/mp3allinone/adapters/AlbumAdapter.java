/*
 * Binds each Album at the same index of the list to an item_album row showing its title and artist
 * name. The list belongs to the caller and is public; after changing it, the caller must notify
 * the adapter for rows to update. Rows have no click handling.
 */
package jn.app.mp3allinone.adapters;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import jn.app.mp3allinone.R;
import jn.app.mp3allinone.models.Album;

/**
 * The album list: title and artist of each album.
 */
public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.ViewHolder> {

    private final AppCompatActivity activity;
    public ArrayList<Album> albums;

    public AlbumAdapter(AppCompatActivity activity, ArrayList<Album> albums) {
        this.activity = activity;
        this.albums = albums;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_album, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Album album = albums.get(position);
        holder.title.setText(album.title);
        holder.artist.setText(album.artistName);
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    /**
     * Static holder that looks up the two text views once per inflated row, so binding only sets
     * text.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView artist;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.album_title);
            artist = (TextView) itemView.findViewById(R.id.album_artist);
        }
    }
}
