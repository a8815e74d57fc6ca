/*
 * Adapts a Playlist to a RecyclerView. getItemCount and getItem read the current playlist field,
 * onCreateViewHolder inflates a row and attaches its tap and context-menu callbacks once per
 * holder, and onBindViewHolder refills the row each time it is shown, asking cacheLabel about the
 * shared audio cache. The callbacks read the holder's adapter position when they fire instead of
 * keeping a position from binding, so a recycled holder always reports the row it shows now.
 * setPlaylist is the only way to change the data, and it forces every row to bind again.
 */
package com.mivorio.dev677517.app711689;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

/**
 * Rows of a Playlist, inflated from a row layout holding row_title, row_description, row_mark
 * and row_cache_state. The current row is bold on a tinted background, with a play or pause mark
 * from playlist.playbackState. A cacheable row shows its state in the shared cache map
 * ("audio_cache.dat"), when that map is loaded. A tap reports the adapter position (possibly
 * RecyclerView.NO_POSITION); a long press opens the row's context menu through the menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder>
{
	/**
	 * Receiver of row taps; it may be null, and then taps do nothing.
	 */
	public interface OnTrackClickListener
	{
		void onTrackClick(int position);
	}

	/**
	 * Fills the context menu of a long-pressed row; it may be null, and then the adapter adds
	 * nothing to the menu.
	 */
	public interface OnTrackMenuListener
	{
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	/**
	 * ARGB background of the current row; every other row gets Color.TRANSPARENT.
	 */
	private static final int CURRENT_ROW_COLOR = 0x2F808080;

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackMenuListener menuListener;
	/**
	 * Layout id inflated for every row; it must hold the four view ids TrackHolder looks up, or
	 * binding fails on a null view.
	 */
	private final int rowLayout;
	/**
	 * Not final so setPlaylist can replace it; null counts as an empty list.
	 */
	private Playlist playlist;

	/**
	 * Keeps the row's four child views so that binding does not search the view tree again.
	 */
	public static class TrackHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;
		final ImageView mark;
		final TextView cacheState;

		TrackHolder(View view)
		{
			super(view);
			title = (TextView)view.findViewById(R.id.row_title);
			description = (TextView)view.findViewById(R.id.row_description);
			mark = (ImageView)view.findViewById(R.id.row_mark);
			cacheState = (TextView)view.findViewById(R.id.row_cache_state);
		}
	}

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener, Playlist playlist, int rowLayout)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/** Swaps the playlist and redraws; the scroll position is kept. */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The item of a row, or null for an invalid position or no playlist. */
	public AudioItem getItem(int position)
	{
		// The field is copied once so that the null check and the call use the same playlist.
		Playlist p = playlist;
		return (p != null) ? p.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		Playlist p = playlist;
		return (p != null) ? p.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = inflater.inflate(rowLayout, parent, false);
		// Final so the listeners below can reach it; one pair of listeners then serves every row
		// this holder is recycled into.
		final TrackHolder holder = new TrackHolder(view);
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (clickListener != null)
				{
					clickListener.onTrackClick(holder.getAdapterPosition());
				}
			}
		});
		view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				if (menuListener != null)
				{
					menuListener.onCreateTrackMenu(menu, holder.getAdapterPosition());
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position)
	{
		// One read of the field for the whole bind, so all parts of the row come from the same
		// playlist.
		Playlist p = playlist;
		AudioItem item = getItem(position);
		boolean current = p != null && p.isCurrentIndex(position);
		// A null item gives an empty title; a null or empty title falls back to the item's uri.
		String title = (item == null) ? "" : (item.title != null && item.title.length() > 0) ? item.title : item.uri;
		holder.title.setText(title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		String description = (item != null) ? item.description : null;
		holder.description.setText(description);
		// GONE, not INVISIBLE, so a row without a description takes no space for it.
		holder.description.setVisibility((description != null && description.length() > 0) ? View.VISIBLE : View.GONE);
		// Background and activated state are set both ways on every bind, because a recycled
		// holder may still carry the highlight of an earlier current row.
		holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
		holder.itemView.setActivated(current);
		AudioService.PlaybackState state = (p != null) ? p.playbackState : null;
		// The mark shows only on the current row, and only while Playing or Paused; any other
		// state, or no playlist, leaves it blank.
		if (current && state == AudioService.PlaybackState.Playing)
		{
			holder.mark.setImageResource(android.R.drawable.ic_media_play);
			holder.mark.setVisibility(View.VISIBLE);
		}
		else if (current && state == AudioService.PlaybackState.Paused)
		{
			holder.mark.setImageResource(android.R.drawable.ic_media_pause);
			holder.mark.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.mark.setImageDrawable(null);
			// INVISIBLE keeps the mark's space, so a row has the same layout whether or not it is
			// current.
			holder.mark.setVisibility(View.INVISIBLE);
		}
		String cacheLabel = cacheLabel(item);
		holder.cacheState.setText(cacheLabel);
		holder.cacheState.setVisibility((cacheLabel != null) ? View.VISIBLE : View.GONE);
	}

	/** The cache state of a cacheable item in lower case, e.g. "downloaded"; null for none. */
	private static String cacheLabel(AudioItem item)
	{
		if (item == null || !item.isCacheable())
		{
			return null;
		}
		// Looked up on every bind; if the map is not loaded yet, no label is shown.
		AudioCacheMap cache = AudioCacheService.cacheFor(AudioCacheService.SHARED_CACHE_FILE);
		if (cache == null || !cache.hasItem(item.uri))
		{
			return null;
		}
		// Safe to dereference only because hasItem was checked just above.
		CacheItem.CacheState state = cache.getItem(item.uri).state;
		// A "downloaded" entry whose file is no longer kept (unpinned by the cache sweep) shows none.
		if (state == null || state == CacheItem.CacheState.NONE || state == CacheItem.CacheState.READY
				|| (state == CacheItem.CacheState.DOWNLOADED && !cache.isDownloaded(item.uri)))
		{
			return null;
		}
		// For example, a DOWNLOADED entry whose file is still kept gives "downloaded".
		return state.name().toLowerCase(Locale.ROOT);
	}
}
