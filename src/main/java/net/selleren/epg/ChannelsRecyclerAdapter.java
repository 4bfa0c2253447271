/*
 * Binds each Channel to a grid row showing its icon, display name, channel number and id, and
 * marks the row on or off. Whether a row is on comes from the shared list of selected ids combined
 * with the state kept by SelectableAdapter. Binding writes back to that list so it matches what
 * the row shows. The state is stored as a GREEN or WHITE view tag. ViewHolder reads the tag on
 * click and passes it, with the row's texts and position, to the ClickListener.
 */
package net.selleren.epg;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import net.selleren.epg.models.Channel;

public class ChannelsRecyclerAdapter extends SelectableAdapter<ChannelsRecyclerAdapter.ViewHolder> {

    private final List<Channel> items;
    private final int itemLayout;
    private final ViewHolder.ClickListener clickListener;
    /**
     * Static, so every instance shares it. Each constructor call replaces it with the caller's
     * list, the same object the activity edits.
     */
    private static ArrayList<String> list_channel;
    private final MyProperties myProperties;


    public ChannelsRecyclerAdapter(List<Channel> items, int itemLayout, ArrayList<String> list_channel, ViewHolder.ClickListener clickListener) {
        this.items = items;
        this.itemLayout = itemLayout;
        ChannelsRecyclerAdapter.list_channel = list_channel;
        myProperties = MyProperties.getInstance();
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the item layout root's layout parameters are not
        // resolved against the RecyclerView.
        View v = LayoutInflater.from(parent.getContext()).inflate(itemLayout, null);
        return new ViewHolder(v, clickListener);
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        Resources res = holder.itemView.getContext().getResources();
        Channel channel = items.get(position);

        // Marks this position selected only when its id is already in the shared list. Either
        // branch below then aligns the list, tag, fading and status colour with that state.
        setSelectedItems((list_channel.contains(channel.id)) ? position : -1);
        if (isSelected(position)) {
            if (!list_channel.contains(channel.id)) {
                list_channel.add(channel.id);
            }
            setSelectedItems(position);
            holder.itemView.setTag("GREEN");
            holder.channel_icon.setAlpha(1f);
            holder.channel_name.setAlpha(1f);
            holder.channel_canal.setAlpha(1f);
            holder.status.setBackgroundResource(R.color.status_on);

        } else {
            removeSelectedItems(position);
            // ArrayList.remove(Object) drops only the first equal id and does nothing if the id is
            // absent.
            list_channel.remove(channel.id);
            holder.itemView.setTag("WHITE");
            holder.channel_icon.setAlpha(0.4f);
            holder.channel_name.setAlpha(0.4f);
            holder.channel_canal.setAlpha(0.4f);
            holder.status.setBackgroundResource(R.color.status_off);

        }

        // Clearing the bitmap first keeps a recycled row from showing the previous channel's icon
        // while Picasso loads the new one.
        holder.channel_icon.setImageBitmap(null);
        Picasso.get().load(channel.icon).into(holder.channel_icon);

        holder.channel_name.setText(myProperties.getCorrectChannelName(channel.name));

        // A null or empty number clears the text so a recycled row drops its old label. Otherwise
        // the text is the localized prefix, a space and the number, e.g. prefix plus " 12".
        if (channel.canal != null && !channel.canal.equals("")) {
            String canal = res.getString(R.string.canal) + " " + channel.canal;
            holder.channel_canal.setText(canal);
        } else {
            holder.channel_canal.setText("");
        }

        holder.channel_id.setText(channel.id);

    }

    @Override
    public int getItemCount() {
        // Returns 0 for a null list, which lets the activity build its first adapter before data
        // arrives.
        return (items != null && !items.isEmpty()) ? items.size() : 0;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView channel_icon;
        private final TextView channel_name;
        private final TextView channel_canal;
        private final FrameLayout status;
        private final TextView channel_id;
        private final ClickListener listener;

        ViewHolder(View itemView, ClickListener listener) {
            super(itemView);
            this.listener = listener;
            channel_icon = itemView.findViewById(R.id.channel_icon);
            channel_name = itemView.findViewById(R.id.channel_name);
            channel_canal = itemView.findViewById(R.id.channel_canal);
            channel_id = itemView.findViewById(R.id.channel_id);
            status = itemView.findViewById(R.id.status);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {

                // Every bind sets the tag, so it is present once the row has been bound.
                String color = itemView.getTag().toString();
                String name = channel_name.getText().toString();
                String id = channel_id.getText().toString();
                String canal = channel_canal.getText().toString();

                listener.onItemClicked(color, id, name, canal, getAdapterPosition());
            }

        }

        public interface ClickListener {
            void onItemClicked(String color, String id, String name, String canal, int position);
        }
    }

}
