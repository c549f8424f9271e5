/*
 * Binds audio tracks to rows showing name, size, duration, a cover image or tinted letter badge,
 * and a mark icon for whether each track is checked. A tap on the mark or on the row flips the
 * icon at once and calls onSelect or onDeselect on a PositionListener, which starts as a no-op.
 * The adapter never changes a track's checked flag itself. Each tap reads that flag again, so the
 * listener has to update it.
 */
package com.android.mp3cutter.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.mp3cutter.MediaUtils;
import com.android.mp3cutter.R;
import com.android.mp3cutter.callback.PositionListener;
import com.android.mp3cutter.imageloader.GlideHelper;
import com.android.mp3cutter.model.AudioTrack;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;

public class SongAdapter extends RecyclerView.Adapter {
    ArrayList<AudioTrack> songs;
    PositionListener listener;
    Context context;

    public SongAdapter(ArrayList<AudioTrack> songs, Context context) {
        this.songs = new ArrayList<>();
        this.songs = songs;
        this.context = context;
        this.listener = new PositionListener() {
            @Override
            public void onSelect(int position) {

            }

            @Override
            public void onDeselect(int position) {

            }
        };
    }

    // Converts a duration in milliseconds to mm:ss
    private String formatDuration(String song_time) {
        int seconds;
        String r = "00:00";
        // Only null gives "00:00"; empty or non-numeric text makes Integer.valueOf throw
        // NumberFormatException. 3599000 ms is 3599 s, which is 59 minutes and 59 seconds, shown
        // as "59:59".
        if (song_time != null) {
            int floor = Integer.valueOf(song_time) / 1000;
            int minutes = floor / 60;
            seconds = floor % 60;

            String str_minutes = String.valueOf(minutes);
            String str_seconds = String.valueOf(seconds);
            if (minutes < 10) {
                str_minutes = "0" + minutes;
            }
            if (seconds < 10) {
                str_seconds = "0" + seconds;
            }
            r = str_minutes + ":" + str_seconds;
        }
        return r;
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }


    public SongViewHolder createHolder(ViewGroup parent, int viewType) {
        // Uses the recyclerview_songs_item layout, where SongViewHolder finds the mark icon.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_songs_item, parent, false);
        return new SongViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindSong((SongViewHolder) viewHolder, position);
    }


    public void setListener(PositionListener listener) {
        this.listener = listener;
    }

    /**
     * Sets every view and both click actions on each bind, because a recycled holder still shows
     * the last track.
     */
    public void bindSong(SongViewHolder holder, int position) {
        final AudioTrack song = songs.get(position);
        // Size is bytes over 1,000,000, and a missing file reads as 0 bytes.
        double fileSize = new File(song.getUniqueKey()).length() / 1000000.0d;
        final String res = "Size: " + MediaUtils.formatDecimal(fileSize, 2) + " MB - Time: " + formatDuration(song.getDuration());

        holder.nameText.setText(song.getDisplayName());
        // Success shows the cover and hides the letter, and failure does the reverse. Returning
        // false lets Glide still update the target.
        GlideHelper.getGlideRequests(context).load(song).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                holder.thumbImage.setVisibility(View.VISIBLE);
                holder.letterText.setVisibility(View.INVISIBLE);
                return false;
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                holder.letterText.setVisibility(View.VISIBLE);
                holder.thumbImage.setVisibility(View.INVISIBLE);
                // Uses the first letter or digit of the shown name, so "(live) song" gives "L".
                // The first character is the fallback, and an empty name gives a blank.
                String name = holder.nameText.getText().toString();
                char c = name.isEmpty() ? ' ' : name.charAt(0);
                for (int i = 0; i < name.length(); i++) {
                    if (Character.isLetterOrDigit(name.charAt(i))) {
                        c = name.charAt(i);
                        break;
                    }
                }
                holder.letterText.setText(String.valueOf(c).toUpperCase());
                return false;
            }
        }).into(holder.thumbImage);
        Drawable unwrappedDrawable = context.getResources().getDrawable(R.drawable.thumb_letter_shape);
        // The track's colour tints it. SRC_ATOP keeps the shape's alpha and replaces
        // its color.
        unwrappedDrawable.setColorFilter(song.getColor(), PorterDuff.Mode.SRC_ATOP);
        holder.letterText.setBackground(unwrappedDrawable);
        // The mark follows isChecked(): a check icon for a checked track, an outline circle
        // otherwise.
        holder.markImage.setImageResource(song.isChecked()?R.drawable.ic_checked:R.drawable.ic_circle_shape_outline);

        holder.infoText.setText(res);
        holder.markImage.setVisibility(View.VISIBLE);
        holder.markImage.setImageResource(songs.get(position).isChecked()?R.drawable.ic_checked:R.drawable.ic_circle_shape_outline);
        // The flag is read at tap time, not at bind time. If the track is unchecked, the tap shows
        // the check icon and calls onSelect; otherwise it shows the outline and calls onDeselect.
        // Both calls pass the bind-time position.
        holder.markImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!songs.get(position).isChecked()) {
                    holder.markImage.setImageResource(R.drawable.ic_checked);
                    listener.onSelect(position);
                } else {
                    holder.markImage.setImageResource(R.drawable.ic_circle_shape_outline);
                    listener.onDeselect(position);
                }
            }
        });
        // A tap anywhere on the row does the same as a tap on the mark.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!songs.get(position).isChecked()) {
                    holder.markImage.setImageResource(R.drawable.ic_checked);
                    listener.onSelect(position);
                } else {
                    holder.markImage.setImageResource(R.drawable.ic_circle_shape_outline);
                    listener.onDeselect(position);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    /**
     * Holds one row's views; markImage is a CircleImageView found under the ivMark id.
     */
    public class SongViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView infoText;
        CircleImageView markImage;
        ImageView thumbImage;
        TextView letterText;
        public SongViewHolder(View itemView) {
            super(itemView);
            thumbImage=itemView.findViewById(R.id.thumbImage);
            nameText =itemView.findViewById(R.id.tvSongName);
            infoText =itemView.findViewById(R.id.tvInfo);
            markImage =itemView.findViewById(R.id.ivMark);
            letterText=itemView.findViewById(R.id.thumbLetter);
        }

    }
}
