/*
 * Binds each FAI entry to a row and shows its selection state through colour, alpha and the row
 * tag. The selection storage comes from SelectableAdapter. onBindViewHolder reads it with
 * isSelected and writes GREEN or WHITE into the row tag. On click, the ViewHolder reads the tag,
 * the shown name and the hidden id back from its views and passes them to the listener, which
 * decides whether the selection changes.
 */
package net.selleren.epg;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import net.selleren.epg.models.Channel;

/**
 * RecyclerView adapter listing the FAI and highlighting the selected one.
 */

public class FAIRecyclerAdapter extends SelectableAdapter<FAIRecyclerAdapter.ViewHolder> {

    private final List<Channel> items;
    private final int itemLayout;
    /**
     * Replaced in onBindViewHolder when a selected row's id is not contained in it.
     */
    private String current_FAI;
    private final MyProperties myProperties;

    private final ViewHolder.ClickListener clickListener;


    /**
     * Constructor for the class
     *
     * @param items          The List of the items to display
     * @param itemLayout     The id res of the item in the list
     * @param current_FAI    The current FAI
     * @param clickListener  The listener when click on the item
     */
    public FAIRecyclerAdapter(List<Channel> items, int itemLayout, String current_FAI,
                              ViewHolder.ClickListener clickListener) {
        this.items = items;
        this.itemLayout = itemLayout;
        this.current_FAI = current_FAI;
        this.myProperties = MyProperties.getInstance();
        this.clickListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the layout_ attributes on the item's root are not applied.
        View v = LayoutInflater.from(parent.getContext()).inflate(itemLayout, null);

        // Return a new holder instance
        return new ViewHolder(v, clickListener);
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Channel item = items.get(position);

        if (isSelected(position)) {
            // contains is a substring test, so an id that appears anywhere inside current_FAI
            // leaves it unchanged.
            if (!current_FAI.contains(item.id))
                current_FAI = item.id;

            // The tag is the state that ViewHolder.onClick reads back; FAIActivity acts only on
            // WHITE.
            holder.itemView.setTag("GREEN");
            holder.channel_icon.setAlpha(1.0f);
            holder.channel_name.setAlpha(1.0f);

            holder.status.setBackgroundResource(R.color.status_on);

        } else {
            // Each unselected row is also passed to removeSelectedItems whenever it is bound.
            removeSelectedItems(position);
            holder.itemView.setTag("WHITE");
            holder.channel_icon.setAlpha(0.6f);
            holder.channel_name.setAlpha(0.6f);

            holder.status.setBackgroundResource(R.color.status_off);
        }

        // Clears a recycled row's old icon so it does not show while Picasso loads the new one.
        holder.channel_icon.setImageBitmap(null);
        Picasso.get().load(item.icon).into(holder.channel_icon);
        // The row shows the corrected name, and onClick passes that shown text on as the name.
        holder.channel_name.setText(myProperties.getCorrectChannelName(item.name));
        // The id is kept in a view so the holder can return it on click without access to items.
        holder.channel_id.setText(item.id);
    }

    @Override
    public int getItemCount() {
        // A null list, which FAIActivity passes at first, counts as empty.
        return items != null && !items.isEmpty() ? items.size() : 0;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView channel_icon;
        private final TextView channel_name;
        private final TextView channel_id;
        private final FrameLayout status;

        private final ClickListener listener;

        ViewHolder(View v, ClickListener listener) {
            super(v);
            this.listener = listener;

            channel_icon = v.findViewById(R.id.channel_icon);
            channel_name = v.findViewById(R.id.channel_name);
            channel_id = v.findViewById(R.id.channel_id);
            status = v.findViewById(R.id.status);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // The tag is set on every bind, so it is present once the row has been bound.
                String tag = itemView.getTag().toString();
                String name = channel_name.getText().toString();
                String id = channel_id.getText().toString();
                listener.onItemClicked(tag, id, name, getAdapterPosition());
            }
        }

        public interface ClickListener {
            void onItemClicked(String tag, String id, String name, int position);
        }
    }
}
