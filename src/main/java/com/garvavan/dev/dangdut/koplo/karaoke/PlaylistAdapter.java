/*
 * Binds rows to a Playlist and reads its current index and player state whenever a row is bound,
 * so the screen has to notify the adapter after changing either. setPlaylist swaps the list and
 * redraws every row, and a null list shows no rows. A tap and a context menu both pass the row's
 * adapter position to the screen's listeners; after the screen's own items, the menu adds cache
 * and player actions for remote tracks.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: each track's title and description, the current row marked with
 * the player's state. A tap and a row's context menu go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ItemMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private static final int CURRENT_ROW_COLOR = Color.argb(0x40, 0x2E, 0x7D, 0x32);

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, and then getItemCount reports zero rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemMenuListener menuListener,
                           Playlist playlist, int rowLayout)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Redraws every row, since the new list may differ in length and order from the old one.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // Only called for positions below getItemCount, so the playlist is non-null here.
        final AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        final boolean current = playlist.isCurrentIndex(position);
        // Both branches set the label and the background on every bind, because rows are recycled
        // and would otherwise keep the marking of another track.
        holder.state.setText(current ? playlist.playerState.name() : "");
        holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
        holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View row)
        {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // RecyclerView gives NO_POSITION (-1) while a row is being removed or after the data
            // is reset; that value is passed on unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        /**
         * The screen's own items first; then, for a remote track while caching is on, the cache
         * and player actions that the screen handles as groups 11 to 19, the item id carrying the
         * row.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            final int position = getAdapterPosition();
            // The screen's items go first, so they come before the cache group in the menu.
            menuListener.onCreateItemContextMenu(menu, position);
            final AudioItem item = getItem(position);
            // Adds nothing more for a track that isn't cacheable, for a live stream, or while
            // caching is off.
            if (item == null || !item.isCacheable() || item.source.isLiveStream() || !CacheSettings.isCacheEnabled())
            {
                return;
            }
            menu.add(11, position, 0, R.string.cache_menu_download_and_play);
            menu.add(12, position, 0, R.string.cache_menu_download);
            menu.add(13, position, 0, R.string.cache_menu_cancel_download);
            // Example: the current row while playing gets pause and stop; while paused, resume and
            // stop; any other row, or a stopped player, gets play and no stop.
            final boolean current = playlist.isCurrentIndex(position);
            final AudioService.PlayerState state = playlist.playerState;
            if (current && state == AudioService.PlayerState.Playing)
            {
                menu.add(16, position, 0, R.string.cache_menu_pause);
            }
            else if (current && state == AudioService.PlayerState.Paused)
            {
                menu.add(15, position, 0, R.string.cache_menu_resume);
            }
            else
            {
                menu.add(14, position, 0, R.string.cache_menu_play);
            }
            if (current && (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Paused))
            {
                menu.add(17, position, 0, R.string.cache_menu_stop);
            }
            menu.add(18, position, 0, R.string.cache_menu_rewind);
            menu.add(19, position, 0, R.string.cache_menu_delete);
        }
    }
}
