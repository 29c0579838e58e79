/*
 * Binds a list of ItemObject entries into a RecyclerView of photo tiles, each with a checkbox,
 * item id and location. Ticking the checkbox calls setSelect on the item and reports its id to
 * MainActivity.AddOrRemoveItem. Tapping a tile opens PopUpItem with the item id and an empty batch
 * id, so that screen takes its item-and-location query. The context captured in onCreateViewHolder
 * is what the tile click uses.
 */
package com.elraria.panhui.productcatalog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

    /**
     * The caller's list is kept as given, not copied.
     */
    private List<ItemObject> mData;
    /**
     * Set from the parent in onCreateViewHolder. The tile click casts it to Activity.
     */
    private Context mContext;

    public RecyclerViewAdapter(List<ItemObject> listItems) {  // constructor
        this.mData = listItems;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        mContext = parent.getContext();

        View v = LayoutInflater.from(mContext).inflate(R.layout.item_layout, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

         final ItemObject item = mData.get(position);

        holder.photoView.setImageBitmap(item.getPhoto());
        holder.photoSelected.setChecked(item.getSelected());
        holder.itemId.setText(item.getItemId());
        holder.loc.setText(item.getLocation());

        // Reset on every bind because holders are reused, so the listener always acts on the item
        // currently shown.
        holder.photoSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setSelect();

                MainActivity.AddOrRemoveItem(item.getItemId());
            }
        });

    }

    @Override
    public int getItemCount() {
        return mData.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView photoView;
        CheckBox photoSelected;
        TextView itemId;
        TextView loc;

        public ViewHolder(View itemView) {
            super(itemView);

            photoView = itemView.findViewById(R.id.photo_view);
            photoSelected = itemView.findViewById(R.id.photo_selected);
            itemId = itemView.findViewById(R.id.ItemId);
            loc = itemView.findViewById(R.id.Location);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                     // The position is read at click time, so the tile opens whichever item it is
                     // bound to at that moment.
                     final ItemObject mItem = mData.get(getAdapterPosition());

                    Intent popupIntent = new Intent((Activity) mContext, PopUpItem.class);
                    popupIntent.putExtra("BatchId", "");
                    popupIntent.putExtra("ItemId", mItem.getItemId());
                    mContext.startActivity(popupIntent);
                }
            });
        }
    }
}
