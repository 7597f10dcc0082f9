/*
 * Shows a list of Profil objects as rows, using a ghost layout for profiles flagged isGhost and a
 * member layout for all others. Member rows reuse recycled views through a MembreViewHolder kept
 * in the view tag and are refilled on every call by setListInfo. setListInfo formats the name and
 * age, city, online state and last visit date, and starts an 80x80 image load through the shared
 * BitmapManager. The constructor sets that manager's placeholder image.
 */
package com.calnemex.amoureuxv2;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnemex.amoureuxv2.utils.BitmapManager;

import java.util.List;

/**
 * Adapte qui fait l'affichage des membres et des chats avec des viewHolder
 */
public class ChatListAdapter extends BaseAdapter
{

	private List<Profil> p_list;
	private LayoutInflater inflater;

	private static final int TYPE_MEMBRE = 0;
	private static final int TYPE_SEPARATOR = 2;
	private static final int TYPE_GHOST = 3;

	public ChatListAdapter(Context context, List<Profil> p_list)
	{

		this.p_list = p_list;
		inflater = LayoutInflater.from(context);
		// The placeholder is set on the BitmapManager singleton, so it applies to every user of
		// that manager, not just this adapter.
		BitmapManager.INSTANCE.setPlaceholder(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.loading));

	}

	@Override
	public int getCount() {
		return p_list.size();
	}

	@Override
	public int getItemViewType(int position) {

		// Les profils fantomes ont leur propre type, les autres sont des membres
		int ret = TYPE_MEMBRE;

		// Only two types are returned here: 0 for members and 3 for ghosts.
		if (p_list.get(position).isGhost)
		{
			ret = TYPE_GHOST;

		}

		return ret;
	}

	@Override
	public int getViewTypeCount() {
		// The count must exceed every value getItemViewType returns; 4 covers types 0 to 3.
		return 4;
	}

	@Override
	public Object getItem(int pos) {
		return p_list.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		RelativeLayout v = null;
		LinearLayout layout = null;
		LinearLayout llSep = null;
		SeparatorViewHolder separatorHolder = null;
		MembreViewHolder membreHolder;
		int type = getItemViewType(position);
		
		// The recycled view is cast to the root class of the row's layout; the list view hands
		// back only views of the same type, so the cast matches.
		if (type == TYPE_SEPARATOR)
		{
			layout = (LinearLayout) convertView;
			llSep = layout;
		}
		else
		{
			v = (RelativeLayout) convertView;
		}

		switch (type)
		{
			case TYPE_GHOST:
				// Ghost rows inflate a fresh layout on every call, ignore convertView and bind no
				// profile data.
				v = (RelativeLayout)inflater.inflate(R.layout.ghost_list_row_layout, parent, false);
				break;
			case TYPE_MEMBRE:

				// A new row gets its holder built and tagged; a recycled row reads its holder back
				// from the tag. Both paths rebind the data, because a recycled view still shows
				// another position's profile.
				if (v == null)
				{
					v = (RelativeLayout) inflater.inflate(
							R.layout.visites_list_row_layout, parent, false);

					membreHolder = new MembreViewHolder();
					membreHolder.init(v);
					v.setTag(membreHolder);

					setListInfo(membreHolder,
							position);

				}
				else
				{
					// lecture du tag
					membreHolder = (MembreViewHolder) v.getTag();

					setListInfo(membreHolder,
							position);
				}

				break;

			case TYPE_SEPARATOR:
				if (llSep == null)
				{
					layout = (LinearLayout) inflater.inflate(
							R.layout.chat_list_separator, parent, false);
					llSep=layout;
					separatorHolder = new SeparatorViewHolder();
					separatorHolder.init(layout);
					layout.setTag(separatorHolder);

					setListInfo(separatorHolder, position);
				}
				else
				{
					// lecture du tag
					separatorHolder = (SeparatorViewHolder) layout.getTag();

					setListInfo(separatorHolder, position);
				}
		}
		return type == TYPE_SEPARATOR ? llSep : v;

	}

	/**
	 * 
	 *         Creation du separateur d'affichage
	 */
	private void setListInfo(SeparatorViewHolder s, int position) {

		// Position 0 gets the ongoing-chats heading, and every other position gets the
		// available-members heading.
		if (position == 0)
		{
			s.sep.setText("Les chats en cours :");
		}
		else
		{
			s.sep.setText("Les membres avec qui vous pouvez chatter :");
		}
	}

	static class SeparatorViewHolder {
		TextView sep;

		public void init(LinearLayout ll)
		{
			sep = (TextView) ll.findViewById(R.id.text);
		}
	}

	/**
	 * Creation du viewHolder pour les user de choses
	 */
	static class MembreViewHolder {

		TextView first_name;
		TextView age;
		TextView online;
		TextView lastVisit;
		ImageView image;

		public void init(RelativeLayout layoutItem)
		{
			first_name = (TextView) layoutItem.findViewById(R.id.visites_nameAge);
			age = (TextView) layoutItem.findViewById(R.id.visites_cityDistance);
			online = (TextView) layoutItem.findViewById(R.id.visites_online);
			lastVisit = (TextView) layoutItem.findViewById(R.id.visites_lastVisite);
			image = (ImageView) layoutItem.findViewById(R.id.visites_image);
		}
	}

	/**
	 * SetListInfo Prend en parametre un membre viewHolder et une position
	 * 
	 * @param m
	 * @param position
	 */
	private void setListInfo(MembreViewHolder m, int position) {

		// Name and age are joined into one line, so first_name "A" and age "30" give "A, 30 ans".
		m.first_name.setText(p_list.get(position).getChamp("first_name") + ", "
				+ p_list.get(position).getChamp("age") + " ans");

		m.age.setText(p_list.get(position).getChamp("city"));

		// "Oui" alone shows as online in green; any other value shows as offline in grey.
		if (p_list.get(position).getChamp("online").equals("Oui"))
		{
			m.online.setText("En ligne");
			m.online.setTextColor(Color.GREEN);
		}
		else
		{
			m.online.setText("Hors ligne");
			m.online.setTextColor(Color.GRAY);
		}

		String last_visit = p_list.get(position).getChamp("visit_date");
		// The "empty" marker keeps this placeholder. Otherwise the first eight characters are
		// reordered as characters 6-7, 4-5, then 0-3, so "12345678" becomes "78/56/1234". A value
		// shorter than eight characters throws.
		String formatted = "00/00/0000";
		if (!last_visit.equals("empty"))
		{
			formatted = new StringBuilder().append(last_visit.substring(6, 8))
					.append("/").append(last_visit.substring(4, 6))
					.append("/").append(last_visit.substring(0, 4))
					.toString();
		}

		m.lastVisit.setText(formatted);

		String url = p_list.get(position).getChamp("photo_square_80");

		// A profile with no square photo URL falls back to a fixed URL, so every row requests some
		// image.
		if (url.equals(""))
		{
			url = "http://media.example/scripts/get_photo.php?idann=12345678&photo_id=a&format=jpg&width=50&gender=H";
		}
		BitmapManager.INSTANCE.loadBitmap(url, m.image, 80, 80);
		// The ImageView is tagged with the URL, which records the image this row last asked for.
		m.image.setTag(url);
	}
}
