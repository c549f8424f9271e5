/*
 * Binds audio tracks to rows in the mp3_file_item layout, showing name, size, duration and a round
 * cover or tinted letter badge. A tap passes the track to an AudioItemListener. The list is held
 * by reference and read again at click time. The listener is a no-op until setListener replaces
 * it.
 */
package com.android.mp3cutter.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.mp3cutter.MediaUtils;
import com.android.mp3cutter.R;
import com.android.mp3cutter.callback.AudioItemListener;
import com.android.mp3cutter.imageloader.GlideHelper;
import com.android.mp3cutter.model.AudioTrack;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;

public class MergeAdapter extends RecyclerView.Adapter {
    private ArrayList<AudioTrack> songs;
    private Context context;
    private AudioItemListener listener;

    public MergeAdapter(ArrayList<AudioTrack> songs, Context context) {
        this.songs = songs;
        this.context = context;
        listener = new AudioItemListener() {
            @Override
            public void onAudioItem(AudioTrack track) {

            }
        };
    }

    // Converts a duration in milliseconds to mm:ss
    private String formatDuration(String song_time) {
        String r = "00:00";
        int seconds;
        // Only null gives "00:00"; an empty or non-numeric string makes parseInt throw
        // NumberFormatException. 61000 ms is 61 s, which is 1 minute and 1 second, shown as
        // "01:01".
        if (song_time != null) {

            int floor = Integer.parseInt(song_time) / 1000;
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


    /**
     * Inflates the same layout as FileAdapter; MergeViewHolder takes its thumbnail from that
     * layout as a CircleImageView.
     */
    public MergeViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mp3_file_item, parent, false);
        return new MergeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindSong((MergeViewHolder) viewHolder, position);
    }

    public void setListener(AudioItemListener listener) {
        this.listener = listener;
    }

    /**
     * Sets every view and the click action on each bind, because holders are reused.
     */
    public void bindSong(MergeViewHolder holder, int position) {
        final AudioTrack song = this.songs.get(position);
        String songName = song.getTitle();
        String songTime = song.getDuration();
        // Size in MB as bytes over 1,000,000; a missing file counts as 0 bytes.
        double fileSize = new File(song.getUniqueKey()).length() / 1000000.0f;
        String res = "Size: " + MediaUtils.formatDecimal(fileSize, 2) + " MB - Time: " + formatDuration(songTime);

        holder.infoText.setText(res);
        holder.nameText.setText(song.getDisplayName());
        // Success shows the cover and hides the letter; failure does the reverse. Both callbacks
        // return false, so Glide still updates the target.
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
                String name = holder.nameText.getText().toString();
                // Picks the first letter or digit of the shown name and falls back to its first
                // character, so "#1 hits" gives "1". When the name is empty, no letter is set.
                if (!TextUtils.isEmpty(name)) {
                    char c = name.charAt(0);
                    for (int i = 0; i < name.length(); i++) {
                        if (Character.isLetterOrDigit(name.charAt(i))) {
                            c = name.charAt(i);
                            break;
                        }
                    }
                    holder.letterText.setText(String.valueOf(c).toUpperCase());
                    return false;
                } else {
                    return false;
                }
            }
        }).into(holder.thumbImage);
        Drawable unwrappedDrawable = context.getResources().getDrawable(R.drawable.thumb_letter_shape);
        // The track's colour tints it, and SRC_ATOP keeps the shape's alpha.
        unwrappedDrawable.setColorFilter(song.getColor(), PorterDuff.Mode.SRC_ATOP);
        holder.letterText.setBackground(unwrappedDrawable);
        // The click fetches the track from the list at click time, using the position captured at
        // bind time, so it reports whichever track then sits at that index.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAudioItem(songs.get(position));
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    /**
     * Static, so it holds no reference to the adapter, only the views of one row.
     */
    public static class MergeViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView infoText;
        CircleImageView thumbImage;
        TextView letterText;

        public MergeViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tvName);
            infoText = itemView.findViewById(R.id.tvInfo);
            thumbImage = itemView.findViewById(R.id.thumbImage);
            letterText = itemView.findViewById(R.id.thumbLetter);
        }
    }

}
