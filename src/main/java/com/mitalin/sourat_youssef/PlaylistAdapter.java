/*
 * Adapts a Playlist to RecyclerView rows. Each bind reads the playlist field afresh, so the shown
 * rows follow whatever playlist the adapter holds at that moment. A null playlist shows no rows.
 * Each RowHolder registers itself for taps and context menus on its row and passes the row's
 * current adapter position to the listeners given to the adapter.
 */
package com.mitalin.sourat_youssef;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each item's title, the current track's row in bold on a light
 * background; a tap plays the row, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	public interface ItemContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	/**
	 * ARGB with a full alpha byte, so the highlight is opaque.
	 */
	private static final int CURRENT_ROW_COLOR = 0xFFE8EAF6;

	/**
	 * Assigning this field directly does not redraw the rows; setPlaylist also calls
	 * notifyDataSetChanged.
	 */
	public Playlist playlist;
	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ItemContextMenuListener contextMenuListener;

	public PlaylistAdapter(Context context, ItemClickListener clickListener,
			ItemContextMenuListener contextMenuListener, Playlist playlist)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	/** Shows another playlist (or the same one changed). */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Rebinds every row, since any row's item or its current-track state may have changed.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		// With no playlist the count is zero, so onBindViewHolder is not called for any position.
		return (playlist != null ? playlist.size() : 0);
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(inflater.inflate(R.layout.playlist_row, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = (playlist != null ? playlist.getItem(position) : null);
		boolean current = (playlist != null && playlist.isCurrentIndex(position));
		holder.titleView.setText(item != null ? item.title : null);
		// Both styles are set in every bind because holders are recycled; otherwise a reused row
		// could keep an earlier row's bold text or highlight.
		holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
	}

	/** One row: taps and long presses go to the listeners with the row's position. */
	class RowHolder extends RecyclerView.ViewHolder
		implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView titleView;

		RowHolder(View view)
		{
			super(view);
			titleView = view.findViewById(R.id.row_title);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// The position is looked up at tap time rather than stored at bind time, so it follows
			// later inserts and removals. It is NO_POSITION while the row is being removed or
			// before a pending full refresh is laid out.
			int position = getAdapterPosition();
			if (clickListener != null && position != RecyclerView.NO_POSITION)
				clickListener.onItemClick(position);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			int position = getAdapterPosition();
			if (contextMenuListener != null && position != RecyclerView.NO_POSITION)
				contextMenuListener.onCreateItemContextMenu(menu, position);
		}
	}
}
