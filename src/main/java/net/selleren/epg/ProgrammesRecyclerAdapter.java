/*
 * Lists programmes in a RecyclerView that mixes programme rows and ad rows; a null entry in the
 * list marks an ad slot. getItemViewType picks the row type, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder either fills a programme row or loads an ad. Each
 * programme row shows its title, start time (with the weekday and day unless built with the
 * short-date constructor), category, images and an elapsed-time bar. The row's tag holds the
 * programme's showview value, and the ViewHolder passes that tag to the ClickListener on click or
 * long click.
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

public class ProgrammesRecyclerAdapter extends RecyclerView.Adapter<ProgrammesRecyclerAdapter.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType; AD_TYPE is package-visible so other classes can
     * compare against it.
     */
    private static final int CONTENT_TYPE = 0;
    static final int AD_TYPE = 1;
    private final Locale locale;
    private final String timeZone;
    private final DateFormat df;
    private final List<Programme> items;
    private final int itemLayout;
    private final int adItemLayout;
    private final ViewHolder.ClickListener clickListener;
    /**
     * False only with the layout-taking constructor, which prefixes the start time with the day;
     * true gives the time alone.
     */
    private final boolean isShortDate;
    /**
     * Scratch values reset at the start of each programme bind for the progress calculation;
     * binding is expected on the UI thread.
     */
    private Date dateTimeProgramme = null;
    private Date dateNowTimeZone = null;

    /**
     * Takes a caller-supplied row layout and shows the full date form, e.g. "EEE d - HH:mm".
     */
    ProgrammesRecyclerAdapter(int itemLayout, List<Programme> items, ViewHolder.ClickListener clickListener) {
        this.items = items;
        this.itemLayout = itemLayout;
        this.adItemLayout = R.layout.adview_item;
        this.clickListener = clickListener;
        this.locale = MyProperties.getInstance().locale;
        this.timeZone = MyProperties.getInstance().timeZone;
        this.df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", this.locale);
        this.isShortDate = false;
    }

    /**
     * Uses the default item layout and shows only "HH:mm".
     */
    ProgrammesRecyclerAdapter(List<Programme> items, ViewHolder.ClickListener clickListener) {
        this.items = items;
        this.itemLayout = R.layout.item;
        this.adItemLayout = R.layout.adview_item;
        this.clickListener = clickListener;
        this.locale = MyProperties.getInstance().locale;
        this.timeZone = MyProperties.getInstance().timeZone;
        this.df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
        this.isShortDate = true;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;

        // RecyclerView recycles holders per view type, so ad layouts and programme layouts are
        // never swapped into each other's rows.
        if (viewType == AD_TYPE) {
            view = LayoutInflater.from(parent.getContext()).inflate(this.adItemLayout, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(this.itemLayout, parent, false);
        }

        // Both row types share one ViewHolder class; in each layout, findViewById returns null for
        // views that layout does not contain.
        return new ViewHolder(view, clickListener);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Ad rows skip all programme binding and only request an ad.
        if (getItemViewType(position) == CONTENT_TYPE) {

        Programme p = items.get(position);
        // Entries without a start time are left blank, so a recycled view shows nothing of what
        // it showed before and its taps are ignored.
        if (p != null && p.heure_start != null) {

            // The tag is what clicks report, so a row without a tag (blank or ad) never reaches
            // the listener.
            holder.itemView.setTag(p.showview);

            holder.programme_title.setText(p.title);

            SimpleDateFormat sdfHM = new SimpleDateFormat("HH:mm", locale);
            Date heure_start = null;
            try {
                heure_start = new SimpleDateFormat("HH:mm", locale).parse(p.heure_start);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            String date_diffusion = "";
            // If the date fails to parse, date_diffusion stays "" and only the time is shown.
            if (!isShortDate) {
                Date date = null;
                try {
                    date = new SimpleDateFormat("yyyy-MM-dd", locale).parse(p.date_start);
                    SimpleDateFormat sdf2 = new SimpleDateFormat("EEE d", locale);
                    date_diffusion = sdf2.format(date) + " - ";
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // A start time that fails to parse is shown as sent.
            String heure_debut = date_diffusion + (heure_start == null ? p.heure_start : sdfHM.format(heure_start));
            holder.programme_heure.setText(heure_debut);

            holder.programme_category.setText(p.category);

            // p.length must be an integer string in minutes, or parseInt throws.
            holder.programme_length.setMax(Integer.parseInt(p.length));

            Date date = new Date();
            // A start that fails to parse leaves both at now, so the bar shows no progress.
            dateTimeProgramme = dateNowTimeZone = date;
            try {
                //get DateTime of programme
                dateTimeProgramme = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale).parse(p.date_start + " " + p.heure_start);
                //get DateTime Now in Zone time
                df.setTimeZone(TimeZone.getTimeZone(timeZone));// Set text timezone on format
                // Now is formatted in the configured time zone and parsed back in the default
                // zone, so both Dates compare as wall-clock times. Example: start 21:00, now there
                // 21:20 gives progress 20.
                dateNowTimeZone = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale).parse(df.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            //calculate the diff in min
            long diff = dateNowTimeZone.getTime() - dateTimeProgramme.getTime();
            int min = (int) TimeUnit.MILLISECONDS.toMinutes(diff);
            holder.programme_length.setProgress(min);

            holder.channel_icon.setImageBitmap(null);
            Picasso.get().load(p.channel.icon).into(holder.channel_icon);

            holder.img.setImageBitmap(null);
            // A programme with no image gets the test-card drawable directly; a failed load falls
            // back to it too.
            if (p.img == null)
                Picasso.get().load(R.drawable.mire_tv).into(holder.img);
            else
                Picasso.get().load(p.img).error(R.drawable.mire_tv).into(holder.img);
        } else {
            // Clears the tag and every shown field so a recycled row keeps nothing from its
            // previous programme.
            holder.itemView.setTag(null);
            holder.programme_title.setText("");
            holder.programme_heure.setText("");
            holder.programme_category.setText("");
            holder.channel_icon.setImageBitmap(null);
            holder.img.setImageBitmap(null);
        }
        } else {
            // Each bind of an ad row builds a new request, so scrolling an ad back into view loads
            // it again.
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            // Start loading the ad in the background.
            holder.adView.loadAd(adRequest);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry is the marker for an ad slot; every non-null entry is content.
        if (items.get(position) == null) {
            return AD_TYPE;
        } else {
            return CONTENT_TYPE;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return (items != null && !items.isEmpty()) ? items.size() : 0;
    }

    /**
     * Receives clicks on the whole row and passes the row's tag text and adapter position to the
     * shared ClickListener.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        final ClickListener listener;
        final TextView programme_title;
        final TextView programme_heure;
        final TextView programme_category;
        final ProgressBar programme_length;
        final ImageView channel_icon;
        final ImageView img;
        final AdView adView;

        ViewHolder(View itemView, ClickListener clickListener) {
            super(itemView);
            this.listener = clickListener;

            channel_icon = itemView.findViewById(R.id.channel_icon);
            programme_title = itemView.findViewById(R.id.programme_title);
            programme_heure = itemView.findViewById(R.id.programme_heure);
            programme_category = itemView.findViewById(R.id.programme_category);
            programme_length = itemView.findViewById(R.id.programme_length);
            img = itemView.findViewById(R.id.img);
            adView = itemView.findViewById(R.id.adView);

            // set listener on View
            itemView.setOnClickListener(this);
            // Both handlers are attached to the row root, so taps on any child without its own
            // handler land here.
            itemView.setOnLongClickListener(this);
        }

        /**
         * Handles a click on the entire row view
         * @param v row item View
         */
        @Override
        public void onClick(View v) {
            // Ignores clicks when there is no listener, when the clicked view is an AdView, or
            // when the row has no tag.
            if(listener != null && !(v instanceof AdView) && v.getTag() != null){
                listener.onItemClicked(v.getTag().toString(), getAdapterPosition());
            }
        }

        /**
         * Handles a long click on the entire row view
         * @param v row item View
         * @return boolean
         */
        @Override
        public boolean onLongClick(View v) {
            // Returns false, so the long press is not consumed, when there is no listener or no
            // tag; otherwise the listener's answer decides.
            return listener != null && v.getTag() != null && listener.onItemLongClicked(v.getTag().toString(), getAdapterPosition());
        }

        /**
         * Handle long click and click events
         */
        public interface ClickListener {
            /**
             * showview is the row tag's text; position is the holder's current adapter position.
             */
            void onItemClicked(String showview, int position);
            boolean onItemLongClicked(String showview, int position);
        }
    }
}
