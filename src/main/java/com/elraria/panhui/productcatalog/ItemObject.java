/*
 * Holds one catalog entry's photo, id, location and selection flag, which ImageAdapter reads to
 * fill rows and toggles on checkbox clicks.
 */
package com.elraria.panhui.productcatalog;

import android.graphics.Bitmap;

public class ItemObject {
	private String ItemId;
	private Bitmap photo;
	private String Location;
	private boolean photoSelected;

	public ItemObject(Bitmap _photo, boolean _selected, String _itemId, String _location) {
		photo = _photo;
		photoSelected = _selected;
		ItemId = _itemId;
		Location = _location;
	}

	public Bitmap getPhoto(){
		return photo;
	}

	public String getItemId() {
		return ItemId;
	}

	public String getLocation(){
		return Location;
	}

	public boolean getSelected(){
		return photoSelected;
	}

	/**
	 * Toggles instead of taking a value, so each call flips the flag and two calls restore it.
	 */
	public void setSelect(){
		photoSelected = !photoSelected;
	}
}
