/*
 * Binds a list of Programme items to item_day rows in a RecyclerView. Each row shows the title,
 * start time, category and picture, and it is highlighted when its showview equals the one passed
 * to the constructor. A progress bar shows the minutes elapsed since the programme began, using
 * the configured time zone. The showview is stored as the row's tag, and the ViewHolder passes it,
 * with the adapter position, to a ClickListener on tap or long press.
 */
package net.selleren.epg;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
public class ProgrammeDayRecyclerAdapter extends RecyclerView.Adapter<ProgrammeDayRecyclerAdapter.ViewHolder> {

    private static final int CONTENT_TYPE = 0;
    private static final int SELECT_TYPE = 1;
    private final List<Programme> items;
    private final int itemLayout;
    private final ViewHolder.ClickListener clickListener;
    private final DateFormat df;
    /**
     * Showview of the row to highlight, compared with each item's showview in onBindViewHolder.
     */
    private final String showview;
    private final String timeZone;
    private final Locale locale;
    /**
     * Kept on the adapter but reset at the start of every bind, so only the current bind reads
     * them.
     */
    private Date dateTimeProgramme = null;
    private Date dateNowTimeZone = null;

    ProgrammeDayRecyclerAdapter(List<Programme> list, String selected, ViewHolder.ClickListener clickListener) {
        items = list;
        itemLayout = R.layout.item_day;
        showview = selected;
        locale = MyProperties.getInstance().locale;
        timeZone = MyProperties.getInstance().timeZone;
        df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
        this.clickListener = clickListener;
    }

    /**
     * Ajoute une vue pour chaque élément de la liste
     *
     * @param parent la ViewGroup dans laquelle l'objet View va être ajouté
     * @return le ViewHolder qui contient la View pour chaque cellule de la liste
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // viewType is not consulted, so every row, including SELECT_TYPE positions, uses
        // itemLayout.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(itemLayout, parent, false);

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

        final Programme item = items.get(position);


        // A null item.showview makes equals throw NullPointerException here.
        if (item.showview.equals(showview)) {
            holder.programme_content.setBackgroundResource(R.color.gradient_middle);
        } else {
            holder.programme_content.setBackgroundResource(R.drawable.focus_selectable);
        }

        holder.programme_title.setText(item.title);

        Date rightTimeFormat = null;
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", locale);

        try {
            // A start time that fails to parse leaves rightTimeFormat null, and the raw text is
            // shown below.
            rightTimeFormat = new SimpleDateFormat("HH:mm", locale).parse(item.heure_start);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Parsing with HH:mm ignores trailing text, so a start of "20:15:00" is shown as "20:15".
        String reportDate = rightTimeFormat == null ? item.heure_start : sdf.format(rightTimeFormat);

        holder.programme_heure.setText(reportDate);
        holder.programme_category.setText(item.category);
        // The progress set below is counted in minutes. A length that is not a whole number throws
        // NumberFormatException out of the bind.
        holder.programme_length.setMax(Integer.parseInt(item.length));
        final Date dateNow = new Date();
        // A start that fails to parse leaves both at now, so the bar shows no progress.
        dateTimeProgramme = dateNowTimeZone = dateNow;

        try {
            dateTimeProgramme = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale).parse(item.date_start + " " + item.heure_start);
            // df writes now as wall-clock text in the configured zone, and that text is parsed
            // back in the device default zone. The programme start is parsed in that same default
            // zone, so the difference is the elapsed time on the configured zone's clock, whatever
            // zone the device uses.
            df.setTimeZone(TimeZone.getTimeZone(timeZone)); //? I force it !
            dateNowTimeZone = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale).parse(df.format(dateNow));

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Now
        long difference = dateNowTimeZone.getTime() - dateTimeProgramme.getTime();
        // Example: a start of 20:15 and a clock of 20:45 in the configured zone give 30, so a
        // length of "90" shows 30 of 90. Before the start the value is negative, and ProgressBar
        // clamps anything outside 0..max.
        int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(difference);
        holder.programme_length.setProgress(minutes);

        // Cleared first so a recycled row does not keep showing the previous item's picture while
        // Picasso loads.
        holder.img.setImageBitmap(null);
        // Items with no picture get the mire_tv drawable, which is also the error image when a
        // load fails.
        if (item.img == null) {
            Picasso.get().load(R.drawable.mire_tv).into(holder.img);
        } else {
            Picasso.get().load(item.img).error(R.drawable.mire_tv).into(holder.img);
        }

        // onClick and onLongClick read this tag and pass it to the listener.
        holder.itemView.setTag(item.showview);


    }

    @Override
    public int getItemViewType(int position) {
        // Positions 30, 60, 90 and so on report SELECT_TYPE; position 0 and every other position
        // report CONTENT_TYPE.
        if (position == 0 || position % 30 != 0) {
            return CONTENT_TYPE;
        } else {
            return SELECT_TYPE;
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

        private final TextView programme_title;
        private final TextView programme_heure;
        private final TextView programme_category;
        private final ProgressBar programme_length;
        private final ImageView img;
        private final LinearLayout programme_content;
        private final ClickListener listener;

        ViewHolder(View itemView, ClickListener listener) {
            super(itemView);
            this.listener = listener;
            programme_title = itemView.findViewById(R.id.programme_title);
            programme_heure = itemView.findViewById(R.id.programme_heure);
            programme_category = itemView.findViewById(R.id.programme_category);
            programme_length = itemView.findViewById(R.id.programme_length);
            img = itemView.findViewById(R.id.img);
            programme_content = itemView.findViewById(R.id.linearLayout);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);


        }


        @Override
        public void onClick(View v) {
            // Ignores taps when there is no listener, when the view is an AdView, or when the row
            // has no tag.
            if (listener != null && !(v instanceof AdView) && v.getTag() != null)
                listener.onItemDayClicked(v.getTag().toString(), getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            // Returns false when there is no listener, so the long press is not consumed;
            // otherwise the listener's answer decides.
            return listener != null && listener.onItemLongDayClicked(view.getTag().toString(), getAdapterPosition());
        }

        public interface ClickListener {
            void onItemDayClicked(String showview, int position);

            boolean onItemLongDayClicked(String showview, int position);
        }
    }
}
