package jn.app.mp3allinone.adapters;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import jn.app.mp3allinone.PlaybackController;
import jn.app.mp3allinone.R;
import jn.app.mp3allinone.models.Song;

/**
 * The player's song list: title and artist, the playing song's title in the indicator colour. A tap
 * plays the list from the tapped song.
 */
public class SongAdapter2 extends RecyclerView.Adapter<SongAdapter2.ViewHolder> {

    private final AppCompatActivity activity;
    public ArrayList<Song> songs;
    /** Set by the artist screen for its list. */
    public long artistId;
    public String artistName;

    /** The three flags tell which kind of list this is (artist, album, playlist); rows look the same for all. */
    public SongAdapter2(AppCompatActivity activity, ArrayList<Song> songs, boolean artistList, boolean albumList, boolean playlist) {
        this.activity = activity;
        this.songs = songs;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_player_song, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Song song = songs.get(position);
        holder.title.setText(song.title);
        holder.artist.setText(song.artist);
        holder.title.setTextColor(activity.getResources().getColor(
                song.id == PlaybackController.getCurrentAudioId() ? R.color.playback_indicator : R.color.black));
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
            title = (TextView) itemView.findViewById(R.id.song_title);
            artist = (TextView) itemView.findViewById(R.id.song_artist);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                PlaybackController.playAll(activity, songs, position);
            }
        }
    }
}
