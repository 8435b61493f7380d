/*
 * Binds Video objects to rows with a title and a minutes:seconds length, and forwards taps to a
 * VideoClickListener assigned after construction. The list is final and has no replace method, so
 * rows change only if the caller mutates that list and notifies. While the listener is null, taps
 * are dropped.
 */
package jn.app.mp3allinone.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import jn.app.mp3allinone.R;
import jn.app.mp3allinone.listener.VideoClickListener;
import jn.app.mp3allinone.models.Video;

/**
 * The video list of the extractor: one row per video with its title and length; a tap hands the
 * video to the listener.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {

    private final Context context;
    private final List<Video> videos;
    public VideoClickListener listener;

    public VideoAdapter(Context context, List<Video> videos) {
        this.context = context;
        this.videos = videos;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_video_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Video video = videos.get(position);
        // duration is treated as milliseconds; integer division drops the remainder, so 125400
        // becomes 125 seconds.
        long seconds = video.duration / 1000;
        holder.title.setText(video.title);
        // 125 seconds prints as "02:05". Minutes are not split into hours, so 3725 seconds prints
        // as "62:05", because %02d pads to two digits but allows more. Locale.US keeps the digits
        // ASCII.
        holder.duration.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final TextView duration;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.VideoTitleTextView);
            duration = (TextView) itemView.findViewById(R.id.VideoDurationTextView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // Ignores taps while no listener is set, or while the row has no adapter position
            // because it is being removed or rebound.
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onVideoClick(videos.get(position));
            }
        }
    }
}
