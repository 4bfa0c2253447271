/*
 * Binds a list of Programme items to RecyclerView rows, and every null entry becomes an ad row.
 * Content rows show the title, start time, category, channel icon and picture, plus a progress bar
 * of minutes elapsed since the start in the configured time zone. The constructor that takes a
 * layout id puts a weekday and day-of-month prefix before the time. The list-only constructor uses
 * R.layout.item and shows the time alone. The row tag carries the showview to the ClickListener.
 */
package net.selleren.epg;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import net.selleren.epg.models.Programme;

/**
 * RecyclerView.Adapter qui lie la liste de programmes avec les vues
 */
public class ProgrammeNextRecyclerAdapter extends RecyclerView.Adapter<ProgrammeNextRecyclerAdapter.ViewHolder> {

    private static final int CONTENT_TYPE = 0;
    private static final int AD_TYPE = 1;
    private final List<Programme> items;
    private final int itemLayout;
    private final int adItemLayout;
    private final ViewHolder.ClickListener clickListener;
    private final DateFormat df;
    private final String timeZone;
    private final Locale locale;
    /**
     * True only for the list-only constructor, which leaves out the date prefix.
     */
    private final boolean isShortDate;
    /**
     * Kept on the adapter but reset at the start of every bind, so only the current bind reads
     * them.
     */
    private Date dateTimeProgramme = null;
    private Date dateNowTimeZone = null;

    ProgrammeNextRecyclerAdapter(int layoutId, List<Programme> list, ViewHolder.ClickListener clickListener) {
        items = list;
        itemLayout = layoutId;
        adItemLayout = R.layout.adview_item;
        this.clickListener = clickListener;
        locale = MyProperties.getInstance().locale;
        timeZone = MyProperties.getInstance().timeZone;
        df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
        isShortDate = false;
    }

    ProgrammeNextRecyclerAdapter(List<Programme> list, ViewHolder.ClickListener clickListener) {
        items = list;
        itemLayout = R.layout.item;
        adItemLayout = R.layout.adview_item;
        this.clickListener = clickListener;
        locale = MyProperties.getInstance().locale;
        timeZone = MyProperties.getInstance().timeZone;
        df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
        isShortDate = true;
    }

    /**
     * Ajoute une vue pour chaque élément de la liste
     *
     * @param parent la ViewGroup dans laquelle l'objet View va être ajouté
     * @return le ViewHolder qui contient la View pour chaque cellule de la liste
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = null;
        // getItemViewType reports AD_TYPE only for null entries, so those rows get adview_item and
        // all other rows get itemLayout.
        if (viewType == AD_TYPE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(adItemLayout, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(itemLayout, parent, false);
        }

        return new ViewHolder(view, clickListener);
    }

    /**
     * Lie la vue à un élément donné
     *
     * @param holder   le ViewHolder avec les vues à modifier
     * @param position la position de l'élément dans la liste
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // A null entry reports AD_TYPE, so item below is never null; the null check guards only
        // the start time.
        if (getItemViewType(position) == CONTENT_TYPE) {
            final Programme item = items.get(position);

            // Rows without a start time are left blank, so a recycled holder shows nothing of its
            // old content and its taps are ignored.
            if (item != null && item.heure_start != null) {
                holder.itemView.setTag(item.showview);
                holder.programme_title.setText(item.title);

                Date rightTimeFormat = null;
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", locale);

                try {
                    rightTimeFormat = new SimpleDateFormat("HH:mm", locale).parse(item.heure_start);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                String reportDate = "";

                if (!isShortDate) {
                    SimpleDateFormat sdfDate;
                    Date date = null;

                    try {
                        // With the "EEE d" pattern and the German locale, the prefix is the
                        // abbreviated weekday and the day of month followed by " - ". If
                        // date_start fails to parse, the prefix stays empty and only the time is
                        // shown.
                        date = new SimpleDateFormat("yyyy-MM-dd", locale).parse(item.date_start);
                        sdfDate = new SimpleDateFormat("EEE d", locale);
                        reportDate = sdfDate.format(date) + " - ";
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                // A time that fails to parse is shown as sent.
                reportDate += rightTimeFormat == null ? item.heure_start : sdf.format(rightTimeFormat);

                holder.programme_heure.setText(reportDate);
                holder.programme_category.setText(item.category);
                // The progress set below is counted in minutes. A length that is not a whole
                // number throws NumberFormatException out of the bind.
                holder.programme_length.setMax(Integer.parseInt(item.length));
                final Date dateNow = new Date();
                // A start that fails to parse leaves both at now, so the bar shows no progress.
                dateTimeProgramme = dateNowTimeZone = dateNow;

                try {
                    dateTimeProgramme = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale).parse(item.date_start + " " + item.heure_start);
                    // df writes now as wall-clock text in the configured zone, and that text is
                    // parsed back in the device default zone, the same zone used for the start.
                    // The difference is therefore the elapsed time on the configured zone's clock.
                    df.setTimeZone(TimeZone.getTimeZone(timeZone)); //? I force it !
                    dateNowTimeZone = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale).parse(df.format(dateNow));

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Now
                long difference = dateNowTimeZone.getTime() - dateTimeProgramme.getTime();
                // Example: a start of 20:15 and a clock of 21:00 in the configured zone give 45.
                // Before the start the value is negative, and ProgressBar clamps anything outside
                // 0..max.
                int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(difference);
                holder.programme_length.setProgress(minutes);

                holder.channel_icon.setImageBitmap(null);
                // A content item with a null channel throws NullPointerException here.
                Picasso.get().load(item.channel.icon).into(holder.channel_icon);

                // Cleared first so a recycled row does not show the previous picture while Picasso
                // loads. mire_tv covers items with no picture and failed loads.
                holder.img.setImageBitmap(null);
                if (item.img == null) {
                    Picasso.get().load(R.drawable.mire_tv).into(holder.img);
                } else {
                    Picasso.get().load(item.img).error(R.drawable.mire_tv).into(holder.img);
                }
            } else {
                // Clearing the tag makes onClick and onLongClick ignore this row.
                holder.itemView.setTag(null);
                holder.programme_title.setText("");
                holder.programme_heure.setText("");
                holder.programme_category.setText("");
                holder.channel_icon.setImageBitmap(null);
                holder.img.setImageBitmap(null);
            }
        } else {
            // null entries in the list are ad slots
            AdRequest adRequest = new AdRequest.Builder().build();
            // A new AdRequest is built and loaded on every bind of an ad row, including when a
            // recycled ad row scrolls back into view.
            holder.adView.loadAd(adRequest);
        }

    }

    /**
     * @param position la position de l'élément dans la liste
     */
    @Override
    public int getItemViewType(int position) {

        if (items.get(position) == null) {
            return AD_TYPE;
        } else {
            return CONTENT_TYPE;
        }
    }

    /**
     * @return la taille de la liste
     */
    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (items != null) && (!items.isEmpty()) ? items.size() : 0;
    }

    /**
     * Les instances de cette classe correspondent à des cellules dans la liste
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        final TextView programme_title;
        final TextView programme_heure;
        final TextView programme_category;
        final ProgressBar programme_length;
        final ImageView img;
        final ImageView channel_icon;
        final ClickListener listener;
        /**
         * Found by id only, so it is set only in layouts that contain R.id.adView; findViewById
         * returns null in the others.
         */
        final AdView adView;

        ViewHolder(View itemView, ClickListener listener) {
            super(itemView);
            this.listener = listener;
            channel_icon = itemView.findViewById(R.id.channel_icon);
            programme_title = itemView.findViewById(R.id.programme_title);
            programme_heure = itemView.findViewById(R.id.programme_heure);
            programme_category = itemView.findViewById(R.id.programme_category);
            programme_length = itemView.findViewById(R.id.programme_length);
            img = itemView.findViewById(R.id.img);
            adView = itemView.findViewById(R.id.adView);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Ignores taps when there is no listener, when the view is an AdView, or when the row
            // has no tag, as with blanked rows.
            if (listener != null && !(v instanceof AdView) && v.getTag() != null)
                listener.onItemNextClicked(v.getTag().toString(), getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            // A row without a tag returns false before the listener is reached, so blanked rows do
            // not consume the long press.
            return listener != null && view.getTag() != null && listener.onItemLongNextClicked(view.getTag().toString(), getAdapterPosition());
        }

        public interface ClickListener {
            void onItemNextClicked(String showview, int position);

            boolean onItemLongNextClicked(String showview, int position);
        }
    }
}
