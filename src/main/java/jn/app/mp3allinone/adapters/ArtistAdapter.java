/*
 * Binds Artist objects to item_artist rows and opens PlaylistInfoActivity for the tapped artist.
 * Each holder is its own click listener and reads the enclosing adapter's artist list at click
 * time, so a tap uses whatever list is current. The row text combines the name with a formatted
 * count line.
 */
package jn.app.mp3allinone.adapters;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import jn.app.mp3allinone.PlaylistInfoActivity;
import jn.app.mp3allinone.R;
import jn.app.mp3allinone.models.Artist;

/**
 * The artist list: name and counts; a tap opens the artist's songs (PlaylistInfoActivity).
 */
public class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.ViewHolder> {

    private final AppCompatActivity activity;
    public ArrayList<Artist> artists;

    public ArtistAdapter(AppCompatActivity activity, ArrayList<Artist> artists) {
        this.activity = activity;
        this.artists = artists;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_artist, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Artist artist = artists.get(position);
        holder.name.setText(artist.name);
        // artist_detail receives albumCount as its first format argument and songCount as its
        // second; the string's placeholders must follow that order.
        holder.detail.setText(activity.getString(R.string.artist_detail, artist.albumCount, artist.songCount));
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }

    /**
     * Non-static so that onClick can reach artists and activity.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView name;
        final TextView detail;

        ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.artist_name);
            detail = (TextView) itemView.findViewById(R.id.artist_detail);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // getAdapterPosition returns NO_POSITION while the row is being removed or the data
            // rebound; such taps are dropped rather than indexing the list with -1.
            if (position != RecyclerView.NO_POSITION) {
                Artist artist = artists.get(position);
                // The receiving screen reads the artist from "artist_id" and "artist_name".
                activity.startActivity(new Intent(activity, PlaylistInfoActivity.class)
                        .putExtra("artist_id", artist.id)
                        .putExtra("artist_name", artist.name));
            }
        }
    }
}
