/*
 * Binds a Playlist to RecyclerView rows. Each row is inflated from the layout resource passed in,
 * and its tap and long-press listeners are attached once, when the holder is created. Binding
 * fills the title, the description and a playing or paused mark, taken from the playlist's current
 * index and player state. The playlist may be null or replaced through setPlaylist, which redraws
 * every row. getItem, getItemCount and onBindViewHolder all treat a null playlist as empty.
 */
package com.lannetra.AWholeNewWorld;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist, from the row layout the screen gives: the title, the
 * description and, on the current track while it plays or is paused, a mark saying which. A tap
 * goes to the item-click listener; a long press opens the row's context menu, which the
 * context-menu listener fills and whose choice reaches the screen's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onPlaylistItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up the three text views once per inflated row, so binding does no view search. The row
     * layout must contain the title, description and now_playing ids, because binding calls into
     * all three without a null check.
     */
    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView nowPlaying;

        RowHolder(final View row) {
            super(row);
            title = row.findViewById(R.id.title);
            description = row.findViewById(R.id.description);
            nowPlaying = row.findViewById(R.id.now_playing);
        }
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * Not final because setPlaylist replaces it. It may be null, and the list then shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final ItemClickListener itemClickListener,
            final ContextMenuListener contextMenuListener, final Playlist playlist, final int rowLayoutResId) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, because the adapter cannot tell which positions of the new playlist
        // differ from the old one.
        notifyDataSetChanged();
    }

    /** The track at a position, or null outside the playlist. */
    public AudioItem getItem(final int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getCount() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Inflated with attachToRoot false, because RecyclerView adds the row to the parent
        // itself.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The position is read when the click happens, so a recycled row reports the
                // position it now shows. It can be RecyclerView.NO_POSITION while the data is
                // changing.
                itemClickListener.onPlaylistItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
                // The adapter adds no items of its own; the listener fills the menu for the
                // pressed row's current position.
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        final AudioItem item = getItem(position);
        // Blank text for a missing item, so a recycled row does not keep the previous track's
        // text.
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // Only the current index gets a mark. In any other state, and on every other row, the mark
        // is set to GONE, so a recycled row drops a mark it showed before.
        final boolean current = playlist != null && playlist.isCurrentIndex(position);
        if (current && playlist.playerState == AudioService.State.Playing) {
            holder.nowPlaying.setText(R.string.now_playing);
            holder.nowPlaying.setVisibility(View.VISIBLE);
        } else if (current && playlist.playerState == AudioService.State.Paused) {
            holder.nowPlaying.setText(R.string.now_paused);
            holder.nowPlaying.setVisibility(View.VISIBLE);
        } else {
            holder.nowPlaying.setVisibility(View.GONE);
        }
    }
}
