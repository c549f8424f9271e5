/*
 * Binds a list of audio tracks to reorderable rows showing name, size, duration, position number,
 * a cover image or a tinted letter badge, and an optional checkbox. Touches on a row's drag
 * handle, checkbox changes and row clicks each go to a listener the owner sets; each listener
 * starts as an empty implementation. The owner calls moveItem to reorder the shared list in place.
 * The owner also toggles selectionMode, which is read only when a row is bound. The caller's list
 * is held by reference, so the caller's own changes show on the next bind.
 */
package com.android.mp3cutter.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.mp3cutter.MediaUtils;
import com.android.mp3cutter.R;
import com.android.mp3cutter.callback.TextPairListener;
import com.android.mp3cutter.callback.ToggleListener;
import com.android.mp3cutter.callback.TouchListener;
import com.android.mp3cutter.imageloader.GlideHelper;
import com.android.mp3cutter.model.AudioTrack;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class DragSongAdapter extends RecyclerView.Adapter {
    /**
     * After construction this is the caller's list itself, and moveItem reorders it in place, so
     * the caller sees the new order.
     */
    private ArrayList<AudioTrack> songs = new ArrayList<>();
    private Context context;
    private TouchListener dragListener;
    private ToggleListener checkedListener;
    private TextPairListener itemClickListener;
    /**
     * Shows the row checkboxes when true. Only bindSong reads it, so a change takes effect for a
     * row only when that row is next bound.
     */
    public boolean selectionMode = false;

    /**
     * Each listener starts as a no-op, so the bind code can call it without a null check until a
     * setter replaces it.
     */
    public DragSongAdapter(ArrayList<AudioTrack> songs, final Context context) {
        this.songs = songs;
        this.context = context;
        this.dragListener = new TouchListener() {
            @Override
            public void onTouch(RecyclerView.ViewHolder v, MotionEvent e) {

            }
        };
        this.checkedListener = new ToggleListener() {
            @Override
            public void onToggle(int position, boolean checked) {

            }
        };
        this.itemClickListener = new TextPairListener() {
            @Override
            public void onPair(String path, String title) {

            }
        };
    }

    // Converts a duration in milliseconds to mm:ss
    private String formatDuration(String song_time) {
        // An empty or null value gives "00:00"; any other value must parse as an int, or
        // Integer.valueOf throws NumberFormatException. Integer division drops the milliseconds,
        // so 185999 ms gives 185 s, which is 3 minutes and 5 seconds, padded to "03:05".
        if (!TextUtils.isEmpty(song_time)) {
            int floor = Integer.valueOf(song_time) / 1000;
            int minutes = floor / 60;
            int seconds = floor % 60;

            String str_minutes = String.valueOf(minutes);
            String str_seconds = String.valueOf(seconds);
            // Only values under 10 are padded, and minutes are never capped: 6,000,000 ms is 100
            // minutes and gives "100:00".
            if (minutes < 10) {
                str_minutes = "0" + minutes;
            }
            if (seconds < 10) {
                str_seconds = "0" + seconds;
            }
            return str_minutes + ":" + str_seconds;
        } else {
            return "00:00";
        }

    }


    @Override
    public int getItemCount() {
        return songs.size();
    }


    /**
     * onCreateViewHolder calls this, so every row of this adapter is a DragViewHolder, which the
     * cast in onBindViewHolder relies on. The view type is not used.
     */
    public DragViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_songs_item2, parent, false);
        return new DragViewHolder(view);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindSong((DragViewHolder) viewHolder, position);
    }

    public void setOnCheckedListener(ToggleListener listener) {
        this.checkedListener = listener;
    }

    public void setOnItemClickListener(TextPairListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnDragListener(TouchListener dragListener) {
        this.dragListener = dragListener;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void bindSong(DragViewHolder holder, final int position) {
        final AudioTrack song = songs.get(position);
        String songName = song.getTitle();
        String songTime = song.getDuration();
        // The unique key is opened as a file path, and File.length() gives 0 for a missing file.
        // Bytes are divided by 1,000,000, so 3,500,000 bytes gives 3.5, which formatDecimal then
        // formats with the 2 it is given.
        double fileSize = new File(song.getUniqueKey()).length() / 1000000.0;
        final String res = "Size: " + MediaUtils.formatDecimal(fileSize, 2) + " MB - Time: " + formatDuration(songTime);

        // This is set before the image request because the failure callback reads the name back
        // from this view to pick the badge letter.
        holder.nameText.setText(song.getDisplayName());
        if (selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
        // On success the cover shows and the letter hides; on failure it is the reverse. Both
        // callbacks return false, so Glide still goes on to update the target itself.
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
                // Uses the first letter or digit of the name. An empty name gives a blank.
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

        // The badge background is this shape tinted with the track's colour, and SRC_ATOP keeps
        // the shape's alpha.
        Drawable unwrappedDrawable = context.getResources().getDrawable(R.drawable.thumb_letter_shape);
        unwrappedDrawable.setColorFilter(song.getColor(), PorterDuff.Mode.SRC_ATOP);
        holder.letterText.setBackground(unwrappedDrawable);
        holder.infoText.setText(res);
        // A one-based number taken from the bind-time position, so position 0 shows "1".
        holder.numberText.setText(String.valueOf(position + 1));
        // The box follows isSelected(), not isChecked(). The last bind's listener is dropped
        // first, so setting the box reports nothing.
        holder.checkBox.setOnCheckedChangeListener(null);
        if (songs.get(position).isSelected()) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }
        // Forwards every touch on the handle to dragListener, together with the holder. Returning
        // false leaves the event unconsumed.
        holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                dragListener.onTouch(holder, motionEvent);
                return false;
            }
        });
        if (songs.get(position).isSelected()) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        // Attached only after the box has been set, so it reports only later changes.
        // getAdapterPosition() gives the row's current place rather than the bind-time one. It can
        // be NO_POSITION (-1) while the list is changing.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                checkedListener.onToggle(holder.getAdapterPosition(), checked);
            }
        });
        // Reports the track captured at bind time: its unique key, the same value opened as a file
        // above, and its title.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemClickListener.onPair(song.getUniqueKey(), song.getTitle());
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    /**
     * Holds the row's views, looked up once for each inflated row.
     */
    public class DragViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView infoText;
        TextView numberText;
        ImageView dragHandle;
        ImageView thumbImage;
        TextView letterText;
        CheckBox checkBox;

        public DragViewHolder(View itemView) {
            super(itemView);
            thumbImage = itemView.findViewById(R.id.thumbImage);
            nameText = itemView.findViewById(R.id.tvSongName);
            infoText = itemView.findViewById(R.id.tvInfo);
            dragHandle = itemView.findViewById(R.id.ivDrag);
            numberText = itemView.findViewById(R.id.tvNumber);
            letterText = itemView.findViewById(R.id.thumbLetter);
            checkBox = itemView.findViewById(R.id.checkbox);
        }

    }

    /**
     * Moves one track from index from to index to through adjacent swaps, and the tracks in
     * between each shift by one. With [A, B, C, D], moveItem(1, 3) swaps 1 with 2 and then 2 with
     * 3, giving [A, C, D, B]. If from equals to, nothing is swapped. Both indexes must be in
     * range, or Collections.swap throws.
     */
    public void moveItem(int from, int to) {
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(songs, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(songs, i, i - 1);
            }
        }
        // Tells the RecyclerView that one row moved, so it can animate the change without
        // rebinding the rows.
        notifyItemMoved(from, to);
    }

}
