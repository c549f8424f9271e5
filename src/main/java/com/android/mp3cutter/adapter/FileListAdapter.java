/*
 * Feeds a RecyclerView with one row per AudioTrack, showing its title, size in MB, duration and a
 * round thumbnail. onCreateViewHolder always builds a FileViewHolder, and onBindViewHolder casts
 * to it before binding. Binding fills the texts, then asks Glide for the track's artwork; if that
 * fails, the row shows a tinted circle holding the first letter or digit of the title. Row clicks
 * go to the AudioItemClickListener set by setClickListener, which defaults to a no-op.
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
import com.android.mp3cutter.callback.AudioItemClickListener;
import com.android.mp3cutter.imageloader.GlideHelper;
import com.android.mp3cutter.model.AudioTrack;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;

/**
 * 音视频文件列表适配器
 *
 */
public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * 音频列表数据
     */
    private ArrayList<AudioTrack> songs = new ArrayList<>();
    /**
     * 上下文
     */
    private Context context;
    /**
     * 歌曲列表点击监听
     */
    private AudioItemClickListener clickListener;

    public FileListAdapter(ArrayList<AudioTrack> tracks, Context context) {
        // Keeps the caller's list itself rather than a copy, so later changes to it appear once
        // the adapter is notified.
        this.songs = tracks;
        this.context = context;
        // A no-op default lets rows be clicked before setClickListener is called, with no null
        // check needed.
        clickListener = new AudioItemClickListener() {
            @Override
            public void onAudioItemClick(AudioTrack audioTrack) {

            }
        };
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    /**
     * @param duration：ms
     */
    private String formatDuration(String duration) {
        // Turns a millisecond string into zero-padded mm:ss, e.g. "215400" is 215 s, so 3 min 35 s
        // and "03:35". Minutes are not wrapped into hours, so 6000000 ms gives "100:00". A null
        // duration gives "00:00", and a non-numeric one makes parseInt throw
        // NumberFormatException.
        if (duration != null) {
            int dur = Integer.parseInt(duration);
            int sec = dur / 1000 % 60;
            int min = dur / 1000 / 60;
            String secStr = String.valueOf(sec);
            String minStr = String.valueOf(min);
            if (min < 10) {
                minStr = "0" + minStr;
            }
            if (sec < 10) {
                secStr = "0" + secStr;
            }
            return minStr + ":" + secStr;
        } else
            return "00:00";
    }

    /**
     * Inflates without attaching, since RecyclerView attaches the row itself; viewType is ignored
     * because there is one layout.
     */
    public FileViewHolder inflateItemView(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout
                .mp3_file_item2, parent, false);
        return new FileViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((FileViewHolder) holder, position);
    }

    public void setClickListener(AudioItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public static class FileViewHolder extends RecyclerView.ViewHolder {
        TextView nameView, infoView, letterView;
        CircleImageView thumbImageView;

        public FileViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tvName);
            infoView = (TextView) itemView.findViewById(R.id.tvInfo);
            thumbImageView = itemView.findViewById(R.id.thumbImage);
            letterView = itemView.findViewById(R.id.thumbLetter);
        }
    }

    public void bindViewHolder(final FileViewHolder holder, final int position) {
        AudioTrack track = songs.get(position);
        // File.length() returns 0 for a missing file; dividing by 1e6 gives decimal megabytes,
        // e.g. 2500000 bytes is 2.5.
        double fileSize = new File(track.getUniqueKey()).length() / 1e6d;
        String size = "Size: " + MediaUtils.formatDecimal(fileSize, 2) + " MB - Time: " + formatDuration(track.getDuration());
        holder.infoView.setText(size);

        // A recycled holder may still be selected from a previous row, so selection starts off and
        // only the focus listener turns it on.
        holder.nameView.setSelected(false);
        // A file without a title tag (a cut file has none) shows its file name.
        String title = TextUtils.isEmpty(track.getTitle()) ? track.getDisplayName() : track.getTitle();
        holder.nameView.setText(title);

        Drawable letterShape = context.getResources().getDrawable(R.drawable
                .thumb_letter_shape);
        letterShape.setColorFilter(track.getColor(),
                PorterDuff.Mode.SRC_ATOP);
        holder.letterView.setBackground(letterShape);

        GlideHelper.getGlideRequests(context).load(track).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Swaps the image for the letter circle, whose text comes from the title already
                // set on nameView above.
                holder.letterView.setVisibility(View.VISIBLE);
                holder.thumbImageView.setVisibility(View.INVISIBLE);
                String name = holder.nameView.getText().toString();
                // Takes the first letter or digit of the name, e.g. "(live) song" gives "L". If
                // there is none, it keeps the first character, so the name must not be empty.
                char letter = name.charAt(0);
                for (int i = 0; i < name.length(); i++) {
                    if (Character.isLetterOrDigit(name.charAt(i))) {
                        letter = name.charAt(i);
                        break;
                    }
                }
                holder.letterView.setText(String.valueOf(letter).toUpperCase());
                // Returning false leaves Glide to finish its normal failure handling on the
                // target.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // Both outcomes set visibility explicitly because a recycled row may still be in
                // the other state.
                holder.thumbImageView.setVisibility(View.VISIBLE);
                holder.letterView.setVisibility(View.INVISIBLE);
                return false;
            }
        }).into(holder.thumbImageView);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onAudioItemClick(songs.get(position));
            }
        });

        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Ties the name's selected and focusable states to the row's focus, so only the
                // focused row's title is selected.
                holder.nameView.setSelected(hasFocus);
                holder.nameView.setFocusable(hasFocus);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItemView(parent, viewType);
    }

}
