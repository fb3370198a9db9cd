/*
 * Binds a Playlist to a RecyclerView. onCreateViewHolder inflates rowLayout into a RowHolder,
 * which looks up its two text views and registers itself as the row's click and context-menu
 * handler. onBindViewHolder then copies an AudioItem's title and description into the holder. Row
 * events come back as adapter positions and go to the two listeners given at construction. The
 * playlist is the only mutable state: setPlaylist swaps it and forces a full rebind, and a null
 * playlist shows zero rows.
 */
package net.mivorio.dev260045.app406796;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, one row per track, from a station's row layout: the title in row_title and
 * the description in row_description. The current track's row is activated. A click on a row goes
 * to the ItemClickListener, and a long press opens a context menu that the ContextMenuListener
 * fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        /**
         * A row was clicked. position is RecyclerView.NO_POSITION (-1) if the row was already
         * gone.
         */
        void onItemSelected(int position);
    }

    public interface ContextMenuListener
    {
        /**
         * Fills the context menu of the row at position (RecyclerView.NO_POSITION if it was
         * already gone).
         */
        void populateContextMenu(ContextMenu menu, int position);
    }

    /**
     * One row; it reports its own position to the listeners.
     */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        /**
         * Looked up once when the holder is made, so binding a recycled row needs no findViewById.
         */
        final TextView titleView;
        final TextView descriptionView;

        RowHolder(final View row)
        {
            super(row);
            titleView = (TextView) row.findViewById(R.id.row_title);
            descriptionView = (TextView) row.findViewById(R.id.row_description);
            // The holder handles clicks and long-press menus itself, so every inflated row routes
            // its events through its own position.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view)
        {
            // The position is read when the click happens rather than stored at bind time, so it
            // stays right after rows move.
            clickListener.onItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view,
                                        final ContextMenu.ContextMenuInfo menuInfo)
        {
            menuListener.populateContextMenu(menu, getAdapterPosition());
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final ItemClickListener clickListener,
                           final ContextMenuListener menuListener, final Playlist playlist,
                           final int rowLayout)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Shows another playlist (or none) and redraws the rows.
     */
    public void setPlaylist(final Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track at position, or null if there is none.
     */
    public AudioItem getItem(final int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            return playlist.getItem(position);
        }
        return null;
    }

    @Override
    public int getItemCount()
    {
        return (playlist != null ? playlist.size() : 0);
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the row's layout params are resolved.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position)
    {
        // There is no null check because a null playlist makes getItemCount return 0, so no
        // position is bound.
        final AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);
        // This is set on every bind, true or false, so a recycled row that once held the current
        // track does not stay activated.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
