/*
 * Binds a list of audio files to plain rows showing name, size, duration and a cover image or
 * tinted letter badge. A tap reports the row's bind-time position to an IntListener. The
 * constructor clears the checked flag of every track in the given list. The list is held by
 * reference, and the listener is a no-op until setListener replaces it.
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
import com.android.mp3cutter.callback.IntListener;
import com.android.mp3cutter.imageloader.GlideHelper;
import com.android.mp3cutter.model.AudioTrack;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.ArrayList;

public class FileAdapter extends RecyclerView.Adapter {
    ArrayList<AudioTrack> files;
    Context context;
    IntListener listener;

    public FileAdapter(ArrayList<AudioTrack> files, Context context) {
        this.files = new ArrayList<>();
        this.files = files;
        this.context = context;
        listener = new IntListener() {
            @Override
            public void onInt(int position) {

            }
        };
        // Clears isChecked on the caller's own AudioTrack objects, so any other screen holding
        // these tracks also sees them unchecked.
        if (files.size() > 0) {
            for (int i = 0; i < files.size(); i++) {
                files.get(i).setChecked(false);
            }
        }
    }

    // Converts a duration in milliseconds to mm:ss
    private String formatDuration(String song_time) {
        int seconds;

        String r = "00:00";
        // Only null gives "00:00"; an empty or non-numeric string makes Integer.parseInt throw
        // NumberFormatException. 125000 ms gives 125 s, which is 2 minutes and 5 seconds, shown as
        // "02:05".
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
        return files.size();
    }

    public FileViewHolder createHolder(ViewGroup parent, int viewType) {
        // Uses the mp3_file_item layout, where FileViewHolder looks up its four views.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mp3_file_item, parent, false);
        return new FileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindFile((FileViewHolder) viewHolder, position);
    }


    public void setListener(IntListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the text, image, badge and click action on every bind, because a recycled holder still
     * carries the last track's state.
     */
    public void bindFile(FileViewHolder holder, int position) {
        AudioTrack mp3 = this.files.get(position);
        String songName = mp3.getTitle();
        String songTime = mp3.getDuration();

        // Size is bytes over 1,000,000, and File.length() gives 0 for a path that does not exist.
        // For example, 2,750,000 bytes gives 2.75 before formatDecimal formats it with 2.
        double fileSize = new File(mp3.getUniqueKey()).length() / 1000000.0d;
        final String res = "Size: " + MediaUtils.formatDecimal(fileSize, 2) + " MB - Time: " + formatDuration(songTime);
        holder.nameText.setText(mp3.getDisplayName());
        // The letter badge shows only when the load fails and the cover only when it succeeds.
        // Returning false lets Glide still set the target.
        GlideHelper.getGlideRequests(context).load(mp3).listener(new RequestListener<Drawable>() {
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
                // Uses the first letter or digit of the name, so "_intro" gives "I". An empty name
                // gives a blank.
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
        // The track's colour tints it, and SRC_ATOP keeps the shape's alpha.
        unwrappedDrawable.setColorFilter(mp3.getColor(), PorterDuff.Mode.SRC_ATOP);
        holder.letterText.setBackground(unwrappedDrawable);
        holder.infoText.setText(res);

        // The listener gets the position captured when this row was bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onInt(position);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    /**
     * Holds one row's views; each id must exist in mp3_file_item.
     */
    public class FileViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView infoText;
        ImageView thumbImage;
        TextView letterText;
        public FileViewHolder(View itemView) {
            super(itemView);
            thumbImage=itemView.findViewById(R.id.thumbImage);
            nameText =itemView.findViewById(R.id.tvName);
            infoText =itemView.findViewById(R.id.tvInfo);
            letterText=itemView.findViewById(R.id.thumbLetter);
        }

    }
}
