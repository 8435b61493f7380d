/*
 * Lists genres by name and starts GenreInfoActivity for the tapped one. The list is held in a
 * final field and read by the holders at bind and click time; no method replaces it. Bind and
 * click both index that same list by adapter position.
 */
package jn.app.mp3allinone.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import jn.app.mp3allinone.GenreInfoActivity;
import jn.app.mp3allinone.R;
import jn.app.mp3allinone.models.Genre;

/**
 * The genre list; a tap opens the genre's songs. GenreInfoActivity reads the id as an int under
 * "artist_id" and the name under "artist_name".
 */
public class GenreAdapter extends RecyclerView.Adapter<GenreAdapter.ViewHolder> {

    private final Context context;
    private final List<Genre> genres;

    public GenreAdapter(Context context, List<Genre> genres) {
        this.context = context;
        this.genres = genres;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_genre, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only the name is shown; the id is used only on a tap.
        holder.name.setText(genres.get(position).name);
    }

    @Override
    public int getItemCount() {
        return genres.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.genre_name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // Skips taps on rows that are being removed or rebound, when the position is
            // NO_POSITION.
            if (position != RecyclerView.NO_POSITION) {
                Genre genre = genres.get(position);
                // The cast stores an int extra, which is what an int read of "artist_id" finds;
                // getIntExtra would not return a long extra stored under that key. The keys reuse
                // the artist names because the receiver reads those.
                context.startActivity(new Intent(context, GenreInfoActivity.class)
                        .putExtra("artist_id", (int) genre.id)
                        .putExtra("artist_name", genre.name));
            }
        }
    }
}
