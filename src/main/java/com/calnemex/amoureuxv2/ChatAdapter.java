/*
 * Feeds a list view of chat messages from a list of row lists. It inflates chat_item and keeps its
 * two TextViews in a ViewHolder stored as the view's tag, so a recycled row skips findViewById and
 * is only rebound.
 */
package com.calnemex.amoureuxv2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter qui fait l'affichage des chats. Il contient et utilise un viewHolder ainsi
 * qu'une arrayList contenant les informations de l'index, le nom du pseudo, le message
 * 
 *
 */
public class ChatAdapter extends BaseAdapter
{
	/**
	 * Each inner list is one message row: index 1 holds the pseudo and index 2 the text, both read
	 * as String; index 0 is not read here.
	 */
	private List<ArrayList> liste;
	private LayoutInflater inflater;

	public ChatAdapter(Context context, ArrayList<ArrayList> liste)
	{
		inflater = LayoutInflater.from(context);
		this.liste = liste;
	}

	private class ViewHolder
	{
		TextView tvPseudo;
		TextView tvMessage;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.chat_item, null);
			
			holder.tvPseudo = (TextView) convertView.findViewById(R.id.tvChatPseudo);
			holder.tvMessage = (TextView) convertView.findViewById(R.id.tvChatText);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// Each row needs at least three elements, and elements 1 and 2 must be Strings, or this
		// throws.
		holder.tvPseudo.setText((String) liste.get(position).get(1));
		holder.tvMessage.setText((String) liste.get(position).get(2));

		return convertView;

	}

	@Override
	public int getCount() {
		return liste.size();
	}

	@Override
	public Object getItem(int position) {
		return liste.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids change when rows are inserted or removed.
		return position;
	}

	
}
