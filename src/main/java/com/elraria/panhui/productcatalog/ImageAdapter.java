/*
 * Binds a list of ItemObject to rows inflated from item_layout, each showing a photo, a checkbox,
 * an id and a location. getView reuses convertView and keeps its ViewHolder in the view tag, so
 * findViewById runs only when a row is first created. Each bind attaches a checkbox listener that
 * flips the item's selection and passes its id to MainActivity.AddOrRemoveItem. The caller's list
 * is held by reference, so changes to it appear once the view redraws.
 */
package com.elraria.panhui.productcatalog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ImageAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater layoutinflater;
	private List<ItemObject> listItemId;
	private List<ItemObject> origItemList;

	static class ViewHolder {
		ImageView photoView;
		TextView itemId;
		TextView location;
		CheckBox photoSelected;
	}

	public ImageAdapter(Context c, List<ItemObject> itemListView) {
		mContext = c;
		layoutinflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listItemId = itemListView;
		origItemList = listItemId;
	}

	@Override
	public int getCount() {
		// A null list is shown as empty.
		return (null != listItemId) ? listItemId.size() : 0;

	}

	@Override
	public ItemObject getItem(int position) {
		return listItemId.get(position);
	}

	@Override
	public long getItemId(int position) {
		return -2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder listItemViewHolder;

		if (null == convertView) {

			listItemViewHolder = new ViewHolder();
			convertView = layoutinflater.inflate(R.layout.item_layout, parent, false);
			listItemViewHolder.photoView = convertView.findViewById(R.id.photo_view);
			listItemViewHolder.photoSelected = convertView.findViewById(R.id.photo_selected);
			listItemViewHolder.itemId = convertView.findViewById(R.id.ItemId);
			listItemViewHolder.location = convertView.findViewById(R.id.Location);

			convertView.setTag(listItemViewHolder);
		}
		else {
			listItemViewHolder = (ViewHolder) convertView.getTag();
		}

		// All four fields are set on every bind because a recycled row still shows its previous
		// item.
		listItemViewHolder.photoView.setImageBitmap(listItemId.get(position).getPhoto());
		listItemViewHolder.photoSelected.setChecked(listItemId.get(position).getSelected());
		listItemViewHolder.itemId.setText(listItemId.get(position).getItemId());
		listItemViewHolder.location.setText(listItemId.get(position).getLocation());

		// The listener is replaced on each bind so a recycled checkbox acts on the current
		// position, not on the row's earlier one.
		listItemViewHolder.photoSelected.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listItemId.get(position).setSelect();
				MainActivity.AddOrRemoveItem(listItemId.get(position).getItemId());
			}
		});

		return convertView;

	}
}
