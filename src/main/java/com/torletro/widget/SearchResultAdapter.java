/*
 * Backs a search suggestion list: a Filter matches typed keywords against source lists of titles
 * and, for music, artists and albums, and the matching SearchCriteria rows replace the shown
 * results. Filtering runs on the filter's worker thread, so source lists are copied under
 * sourceLock, and results is swapped and read under resultLock. Each row shows the value text with
 * an artist or album icon, and any touch on a row is reported to callback.
 */
package com.torletro.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.powerdvd.PDA111031_01.R;
import com.torletro.spark.browse.SearchCriteria;
import com.torletro.spark.browse.SearchType;

import java.util.ArrayList;

final class SearchResultAdapter extends ArrayAdapter
{
	/**
	 * Notified on each row touch when set; while null, touches report nothing.
	 */
	public SearchTouchListener callback;
	/**
	 * Only Music adds artist and album matching; set by the constructor.
	 */
	MediaType mediaType = MediaType.Video;
	/**
	 * sourceLock guards copying a source list during filtering; resultLock guards reading and
	 * replacing results.
	 */
	final Object sourceLock = new Object();
	final Object resultLock = new Object();
	/**
	 * Source lists the filter searches; results holds the SearchCriteria rows shown and is
	 * replaced wholesale by each filter pass.
	 */
	ArrayList titles = new ArrayList();
	ArrayList artists = new ArrayList();
	ArrayList albums = new ArrayList();
	ArrayList results = new ArrayList();
	/**
	 * Set once an artist or album row is drawn, after which title rows keep their icon slot; only
	 * clear() resets it.
	 */
	boolean showIcons = false;
	Context context;

	/**
	 * Returns the row's text rather than its SearchCriteria, or null past the end of results.
	 */
	public final Object getItem(int position)
	{
		return getTextAt(position);
	}

	public SearchResultAdapter(Context context, MediaType mediaType)
	{
		super(context, R.layout.view_search_result);

		this.context = context;
		this.mediaType = mediaType;
	}

	/**
	 * Empties the sources and shown rows and lets title rows collapse their icons again; it does
	 * not notify the list.
	 */
	public final void clear()
	{
		showIcons = false;
		titles.clear();
		artists.clear();
		albums.clear();
		results.clear();
	}

	public final View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		ViewHolder holder = null;

		// A new row inflates the layout and caches its icon and text views in a ViewHolder tag, so
		// recycled rows skip findViewById.
		if (view == null)
		{
			LayoutInflater vi = (LayoutInflater)context.getSystemService("layout_inflater");
			view = vi.inflate(R.layout.view_search_result, parent, false);
			ImageView icon = (ImageView)view.findViewById(R.id.searchTypeImg);
			TextView text = (TextView)view.findViewById(R.id.searchValue);
			holder = new ViewHolder(this);
			holder.icon = icon;
			holder.text = text;

			view.setTag(holder);
		}

		String searchValue = null;
		SearchType searchType = SearchType.Title;
		// Reads both fields of one criterion under resultLock, so a publish cannot swap the list
		// between the size check and the reads.
		synchronized (resultLock)
		{
			if (position >= results.size())
				return null;

			searchValue = ((SearchCriteria)results.get(position)).searchValue;
			searchType = ((SearchCriteria)results.get(position)).searchType;
		}

		holder = (ViewHolder)view.getTag();

		// A row with no value or no type gets no new text or icon and keeps what it had when
		// inflated or recycled.
		if ((searchValue == null) || (searchValue.equals("")) || (searchType == null))
		{
			view.setTag(holder);
		}
		else
		{
			if (holder.icon != null)
			{
				holder.icon.setTag(searchType);
				// Artist rows get the artist drawable; any other non-title type gets the album
				// drawable.
				if (searchType != SearchType.Title)
				{
					showIcons = true;
					holder.icon.setImageResource(searchType == SearchType.Artist ? R.drawable.tab_artist_btn : R.drawable.tab_album_btn);
					holder.icon.setVisibility(View.VISIBLE);
				}
				else
				{
					// Title rows clear the image, and the slot hides only while no artist or album
					// row has been drawn: titles-only results collapse it, but after an artist row
					// it stays as blank space.
					holder.icon.setImageResource(0);
					if (!showIcons)
						holder.icon.setVisibility(View.GONE);
				}
			}
			if (holder.text != null)
				holder.text.setText(searchValue);
			view.setTag(holder);
		}
		view.setOnTouchListener(touchListener);

		return view;
	}

	public final int getCount()
	{
		return results != null ? results.size() : 0;
	}

	private String getTextAt(int index)
	{
		synchronized (resultLock)
		{
			return results != null && results.size() > index ? ((SearchCriteria)results.get(index)).searchValue : null;
		}
	}

	/**
	 * Returns false so the touch is not consumed and the list's own click and scroll handling
	 * still runs.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		public final boolean onTouch(View v, MotionEvent event)
		{
			if (callback != null)
				callback.onTouched();
			return false;
		}
	};

	public final Filter getFilter()
	{
		return filter;
	}

	Filter filter = new Filter()
	{
		protected final Filter.FilterResults performFiltering(CharSequence constraint)
		{
			// A fresh FilterResults for each pass; filterList appends each list's matches, so
			// Music results list artists, then albums, then titles.
			this.filterResults = new Filter.FilterResults();
			if (mediaType.equals(MediaType.Music))
			{
				if (artists != null)
					filterList(artists, constraint, filterResults, SearchType.Artist);
				if (albums != null)
					filterList(albums, constraint, filterResults, SearchType.Album);
			}
			if (titles != null)
				filterList(titles, constraint, filterResults, SearchType.Title);

			return filterResults;
		}

		@SuppressWarnings("unchecked")
		private void filterList(ArrayList<String> values, CharSequence constraint, Filter.FilterResults results, SearchType type)
		{
			// An empty constraint replaces values with an empty list on each call, so the pass
			// shows no rows.
			if ((constraint == null) || (constraint.length() == 0))
			{
				ArrayList list;
				synchronized (sourceLock)
				{
					list = new ArrayList();
				}
				results.values = list;
				results.count = list.size();
			}
			else
			{
				// Lowercased and split on whitespace, so "Blue  Sky" gives ["blue","sky"]; a
				// leading space adds an empty token, which every value contains.
				String[] keywords = constraint.toString().toLowerCase().split("\\s+");

				ArrayList list;
				synchronized (sourceLock)
				{
					// Copied under sourceLock so matching iterates a snapshot instead of the live
					// list.
					list = new ArrayList(values);
				}

				int count = list.size();

				ArrayList newValues = new ArrayList();
				String value;
				for (int i = 0; i < count; i++)
				{
					value = (String)list.get(i);
					String valueText = value.toLowerCase();

					// Matching ignores case and word order: "sky blue album" matches
					// ["blue","sky"].
					if (containsAllTerms(valueText, keywords))
						newValues.add(new SearchCriteria(type, value));
				}
				// The first list to run sets values; later lists append to it and add to count.
				if (results.values == null)
				{
					results.values = newValues;
					results.count = newValues.size();
				}
				else
					try
					{
						((ArrayList)results.values).addAll(newValues);
						results.count += newValues.size();
					}
					catch (ClassCastException e)
					{
						e.printStackTrace();
					}
			}
		}

		// True when every keyword occurs in the value text.
		private boolean containsAllTerms(String valueText, String[] keywords)
		{
			// Returns false at the first missing keyword; an empty keyword array yields true.
			boolean isAllContained = false;
			String[] terms;
			int termCount = (terms = keywords).length;
			for (int i = 0; i < termCount; i++)
			{
				String token = terms[i];

				if (!valueText.contains(token))
					return isAllContained;
			}
			isAllContained = true;

			return isAllContained;
		}
		public Filter.FilterResults filterResults = new Filter.FilterResults();

		protected final void publishResults(CharSequence constraint, Filter.FilterResults results)
		{
			synchronized (resultLock)
			{
				// publishResults runs on the UI thread; getView and getTextAt read results under
				// this same lock.
				SearchResultAdapter.this.results = (ArrayList)results.values;
			}

			// Any match refreshes the list; zero matches invalidate it.
			if (results.count > 0)
				notifyDataSetChanged();
			else
				notifyDataSetInvalidated();
		}

	};

	static boolean isPresent(Object prop)
	{
		return (prop != null) && (prop != "");
	}
}
