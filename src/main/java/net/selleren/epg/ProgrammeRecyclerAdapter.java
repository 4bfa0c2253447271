/*
 * Builds the detail card for each programme in a RecyclerView: onCreateViewHolder inflates the
 * fixed detail layout, and the ViewHolder looks up every child view once and requests a banner ad.
 * onBindViewHolder then fills the card from one Programme. It shows or hides each optional block,
 * places separators only where neighbours exist, reformats start and stop times, and sets a
 * progress bar from the minutes elapsed in the configured time zone. The locale, the time zone and
 * one shared DateFormat are fixed at construction and reused by every bind. The two Date fields
 * are overwritten at the start of each bind's progress step.
 */
package net.selleren.epg;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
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
 * Binds on the calling (UI) thread only, because the shared df and Date fields are changed on
 * every bind with no locking.
 */
public class ProgrammeRecyclerAdapter extends RecyclerView.Adapter<ProgrammeRecyclerAdapter.ViewHolder> {

    private final List<Programme> items;
    private final int itemLayout;
    private final Locale locale;
    private final String timeZone;
    /**
     * Formatter whose time zone is set to the configured zone on each bind; it turns "now" into
     * that zone's wall-clock text for the progress calculation.
     */
    private final DateFormat df;
    /**
     * Scratch values for the progress step, reset to the current instant before any parsing in
     * each bind; they carry no meaning between binds.
     */
    private Date dateTimeProgramme = null;
    private Date dateNowTimeZone = null;


    public interface OnItemClickListener {
        void onItemClick(Programme item, int position);
    }

    /**
     * Caches every child view of the detail layout, so binding never calls findViewById, and
     * starts one ad request per created holder.
     */
    static public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView programme_title;
        private final TextView programme_sub_title;
        private final TextView programme_date;
        private final TextView programme_country;
        private final TextView programme_saison;
        private final TextView programme_duration;
        private final TextView programme_desc;
        private final TextView programme_desc_title;
        private final TextView programme_critique_title;
        private final TextView programme_castings_title;
        private final TextView programme_critique;
        private final TextView castings_title_director;
        private final TextView castings_title_actor;
        private final TextView castings_title_composer;
        private final TextView castings_title_presenter;
        private final TextView programme_presenter;
        private final TextView programme_director;
        private final TextView programme_actor;
        private final TextView programme_composer;
        private final TextView programme_date_start;
        private final TextView programme_heure_start;
        private final TextView programme_heure_stop;
        private final TextView programme_category;
        private final TextView programme_sub_category;
        private final TextView programme_csa;
        private final TextView programme_canal;
        private final TextView programme_separator;
        private final TextView programme_separator2;
        private final TextView programme_separator3;
        private final ProgressBar programme_length;
        private final RatingBar programme_rating_bar;
        private final ImageView img;
        private final ImageView channel_icon;

        ViewHolder(View itemView) {
            super(itemView);

            AdView adView = itemView.findViewById(R.id.adView);
            channel_icon = itemView.findViewById(R.id.channel_icon);
            programme_title = itemView.findViewById(R.id.programme_title);
            programme_sub_title = itemView.findViewById(R.id.programme_sub_title);
            programme_date = itemView.findViewById(R.id.programme_date);
            programme_country = itemView.findViewById(R.id.programme_country);
            programme_saison = itemView.findViewById(R.id.programme_saison);
            programme_duration = itemView.findViewById(R.id.programme_duration);
            programme_desc = itemView.findViewById(R.id.programme_desc);
            programme_desc_title = itemView.findViewById(R.id.title_desc);
            programme_critique_title = itemView.findViewById(R.id.title_critique);
            programme_castings_title = itemView.findViewById(R.id.title_castings);
            programme_critique = itemView.findViewById(R.id.programme_critique);
            castings_title_director = itemView.findViewById(R.id.castings_title_director);
            castings_title_actor = itemView.findViewById(R.id.castings_title_actor);
            castings_title_composer = itemView.findViewById(R.id.castings_title_composer);
            castings_title_presenter = itemView.findViewById(R.id.castings_title_presenter);
            programme_presenter = itemView.findViewById(R.id.castings_presenter);
            programme_director = itemView.findViewById(R.id.castings_director);
            programme_actor = itemView.findViewById(R.id.castings_actor);
            programme_composer = itemView.findViewById(R.id.castings_composer);
            programme_date_start = itemView.findViewById(R.id.programme_date_start);
            programme_heure_start = itemView.findViewById(R.id.programme_heure_start);
            programme_heure_stop = itemView.findViewById(R.id.programme_heure_stop);
            programme_category = itemView.findViewById(R.id.programme_category);
            programme_sub_category = itemView.findViewById(R.id.programme_sub_category);
            programme_csa = itemView.findViewById(R.id.programme_csa);
            programme_canal = itemView.findViewById(R.id.programme_canal);
            programme_separator = itemView.findViewById(R.id.programme_separator);
            programme_separator2 = itemView.findViewById(R.id.programme_separator2);
            programme_separator3 = itemView.findViewById(R.id.programme_separator3);
            programme_length = itemView.findViewById(R.id.programme_length);
            programme_rating_bar = itemView.findViewById(R.id.ratingBar);
            img = itemView.findViewById(R.id.img);

            // The ad is requested when the holder is built, not on bind, so a recycled holder
            // keeps its loaded ad and makes no new request.
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * The listener argument is not stored, and nothing here sets a click handler on the rows.
     */
    ProgrammeRecyclerAdapter(List<Programme> items, OnItemClickListener listener) {
        this.items = items;
        this.itemLayout = R.layout.fiche_programme;
        // Locale and time zone are copied once from the MyProperties singleton, so later changes
        // there do not reach an existing adapter.
        this.locale = MyProperties.getInstance().locale;
        this.timeZone = MyProperties.getInstance().timeZone;
        this.df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is not attached here (false), because RecyclerView attaches it itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Every view is set in both branches of each test, because holders are recycled and would
        // otherwise keep the previous programme's text or visibility.
        Resources res = holder.itemView.getContext().getResources();
        final Programme p = items.get(position);
        holder.programme_title.setText(p.title);

        // Treats null and "" alike as "no sub-title" and collapses the view with GONE, so it takes
        // no space.
        if (p.sub_title != null && !p.sub_title.equals("")) {
            holder.programme_sub_title.setText(p.sub_title);
            holder.programme_sub_title.setVisibility(View.VISIBLE);
        } else {
            holder.programme_sub_title.setText("");
            holder.programme_sub_title.setVisibility(View.GONE);
        }

        // Counts the shown entries among sub-category and episode number; the category is not
        // counted.
        int cpt2 = 0;
        // When the sub-category already contains the category text, the category is hidden so the
        // same word isn't shown twice.
        if (p.sub_category != null && p.category != null && p.sub_category.contains(p.category)) {
            holder.programme_category.setVisibility(View.GONE);
            if (p.sub_category != null && !p.sub_category.equals("")) {
                holder.programme_sub_category.setText(p.sub_category);
                holder.programme_sub_category.setVisibility(View.VISIBLE);
                cpt2++;
            } else {
                holder.programme_sub_category.setText("");
                holder.programme_sub_category.setVisibility(View.GONE);
            }
        } else {
            holder.programme_category.setText(p.category);
            holder.programme_category.setVisibility(View.VISIBLE);
            if (p.sub_category != null && !p.sub_category.equals("")) {
                holder.programme_sub_category.setText(p.sub_category);
                holder.programme_sub_category.setVisibility(View.VISIBLE);
                cpt2++;
            } else {
                holder.programme_sub_category.setText("");
                holder.programme_sub_category.setVisibility(View.GONE);
            }
        }

        // Episode number is the second entry counted by cpt2.
        if (p.episode_num != null && !p.episode_num.equals("")) {
            holder.programme_saison.setText(p.episode_num);
            holder.programme_saison.setVisibility(View.VISIBLE);
            cpt2++;
        } else {
            holder.programme_saison.setText("");
            holder.programme_saison.setVisibility(View.GONE);
        }
        // The separator appears only between two shown entries, i.e. when both the sub-category
        // and the episode number are present (cpt2 == 2).
        holder.programme_separator.setVisibility(cpt2 != 2 ? View.GONE : View.VISIBLE);

        int cpt3 = 0;
        // A date of "0" is treated like a missing one and hidden.
        if (p.date != null && !p.date.equals("0")) {
            holder.programme_date.setText(p.date);
            holder.programme_date.setVisibility(View.VISIBLE);
            cpt3++;
        } else {
            holder.programme_date.setText("");
            holder.programme_date.setVisibility(View.GONE);
        }

        if (p.country != null && !p.country.equals("")) {
            holder.programme_country.setText(p.country);
            holder.programme_country.setVisibility(View.VISIBLE);
            cpt3++;
        } else {
            holder.programme_country.setText("");
            holder.programme_country.setVisibility(View.GONE);
        }

        // Separator between date and country, shown only when both are present, e.g. cpt3 = 2.
        holder.programme_separator2.setVisibility(cpt3 != 2 ? View.GONE : View.VISIBLE);

        // The trailing separator needs at least one of date or country; with neither (cpt3 == 0)
        // it is hidden too.
        holder.programme_separator3.setVisibility(cpt3 == 0 ? View.GONE : View.VISIBLE);

        holder.programme_duration.setText(p.length);

        // The description heading is hidden when the description is null or empty, while the text
        // itself is always set.
        holder.programme_desc_title.setVisibility(p.desc == null || p.desc.equals("") ? View.GONE : View.VISIBLE);
        holder.programme_desc.setText(p.desc);

        holder.programme_critique_title.setVisibility(p.critique == null || p.critique.equals("") ? View.GONE : View.VISIBLE);
        holder.programme_critique.setText(p.critique);

        // counts the empty casting fields
        int cpt = 0;
        // An empty field collapses both its heading and its value: setHeight(0) pins the min and
        // max height to zero, so the value line takes no room even though it stays VISIBLE.
        if (p.director == null || p.director.equals("")) {
            holder.castings_title_director.setVisibility(View.GONE);
            holder.castings_title_director.setHeight(0);
            cpt++;
            holder.programme_director.setHeight(0);
        } else {
            // A recycled row takes back its visibility and its wrapped height.
            holder.castings_title_director.setVisibility(View.VISIBLE);
            // Because setHeight fixed both bounds, both are reset: min 0 and max Integer.MAX_VALUE
            // let the view wrap its content again.
            holder.castings_title_director.setMinHeight(0);
            holder.castings_title_director.setMaxHeight(Integer.MAX_VALUE);
            holder.programme_director.setMinHeight(0);
            holder.programme_director.setMaxHeight(Integer.MAX_VALUE);
        }

        if (p.actor == null || p.actor.equals("")) {
            holder.castings_title_actor.setVisibility(View.GONE);
            holder.castings_title_actor.setHeight(0);
            cpt++;
            holder.programme_actor.setHeight(0);
        } else {
            holder.castings_title_actor.setVisibility(View.VISIBLE);
            holder.castings_title_actor.setMinHeight(0);
            holder.castings_title_actor.setMaxHeight(Integer.MAX_VALUE);
            holder.programme_actor.setMinHeight(0);
            holder.programme_actor.setMaxHeight(Integer.MAX_VALUE);
        }

        if (p.composer == null || p.composer.equals("")) {
            holder.castings_title_composer.setVisibility(View.GONE);
            holder.castings_title_composer.setHeight(0);
            cpt++;
            holder.programme_composer.setHeight(0);
        } else {
            holder.castings_title_composer.setVisibility(View.VISIBLE);
            holder.castings_title_composer.setMinHeight(0);
            holder.castings_title_composer.setMaxHeight(Integer.MAX_VALUE);
            holder.programme_composer.setMinHeight(0);
            holder.programme_composer.setMaxHeight(Integer.MAX_VALUE);
        }

        if (p.presenter == null || p.presenter.equals("")) {
            holder.castings_title_presenter.setVisibility(View.GONE);
            holder.castings_title_presenter.setHeight(0);
            cpt++;
            holder.programme_presenter.setHeight(0);
        } else {
            holder.castings_title_presenter.setVisibility(View.VISIBLE);
            holder.castings_title_presenter.setMinHeight(0);
            holder.castings_title_presenter.setMaxHeight(Integer.MAX_VALUE);
            holder.programme_presenter.setMinHeight(0);
            holder.programme_presenter.setMaxHeight(Integer.MAX_VALUE);
        }

        // Four empty fields (director, actor, composer and presenter all empty) hide the
        // "castings" heading as well. With one or more present, it is restored the same way as the
        // individual headings.
        if (cpt == 4) {
            holder.programme_castings_title.setVisibility(View.GONE);
            holder.programme_castings_title.setHeight(0);
        } else {
            holder.programme_castings_title.setVisibility(View.VISIBLE);
            holder.programme_castings_title.setMinHeight(0);
            holder.programme_castings_title.setMaxHeight(Integer.MAX_VALUE);
        }

        // Values are set after the layout decisions; an empty one stays in a zero-height view.
        holder.programme_director.setText(p.director);
        holder.programme_actor.setText(p.actor);
        holder.programme_presenter.setText(p.presenter);
        holder.programme_composer.setText(p.composer);

        // heure_start and heure_stop are round-tripped through "HH:mm" to normalise them. If
        // parsing fails, the Date stays null and the text is shown as sent.
        SimpleDateFormat sdfHM = new SimpleDateFormat("HH:mm", this.locale);
        Date debut = null;
        try {
            // SimpleDateFormat.parse reads from the start of the text and ignores the rest, so
            // "9:05" becomes "09:05" and "20:30:00" becomes "20:30". Text that does not begin with
            // a time throws, and the raw value is kept.
            debut = new SimpleDateFormat("HH:mm", this.locale).parse(p.heure_start);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Fallback to the raw text keeps the start time visible when parsing failed.
        holder.programme_heure_start.setText(debut == null ? p.heure_start : sdfHM.format(debut));

        Date fin = null;
        try {
            fin = new SimpleDateFormat("HH:mm", this.locale).parse(p.heure_stop);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The stop time follows the same parse-and-reformat rule as the start time.
        holder.programme_heure_stop.setText(fin == null ? p.heure_stop : sdfHM.format(fin));

        // Any rating other than "Tous publics" is shown, with a trailing space to separate it from
        // the next view; p.csa must not be null here.
        if (!p.csa.equals("Tous publics")) {
            holder.programme_csa.setText(p.csa + " ");
            holder.programme_csa.setVisibility(View.VISIBLE);
            // Width bounds are reset because the hidden branch pins both to zero with setWidth(0).
            holder.programme_csa.setMinWidth(0);
            holder.programme_csa.setMaxWidth(Integer.MAX_VALUE);
        } else {
            holder.programme_csa.setVisibility(View.GONE);
            holder.programme_csa.setWidth(0);
        }

        // The channel number is prefixed with the localized "canal" string and a space.
        if (p.canal != null) {
            holder.programme_canal.setVisibility(View.VISIBLE);
            holder.programme_canal.setMinWidth(0);
            holder.programme_canal.setMaxWidth(Integer.MAX_VALUE);
            holder.programme_canal.setText(res.getString(R.string.canal) + " " + p.canal);
        } else {
            holder.programme_canal.setVisibility(View.GONE);
            holder.programme_canal.setWidth(0);
        }

        // A rating of "0" counts as no rating; any other value must parse as a float, or
        // parseFloat throws NumberFormatException.
        if (p.rating != null && !p.rating.equals("0")) {
            holder.programme_rating_bar.setRating(Float.parseFloat(p.rating));
            holder.programme_rating_bar.setVisibility(View.VISIBLE);
        } else {
            holder.programme_rating_bar.setVisibility(View.GONE);
        }

        // The bar's maximum is the programme length, so p.length must be an integer string in
        // minutes, the same unit as the progress below; otherwise parseInt throws.
        holder.programme_length.setMax(Integer.parseInt(p.length));

        Date date = new Date();
        // A start that fails to parse leaves both at now, so the bar shows no progress.
        dateTimeProgramme = dateNowTimeZone = date;
        // Both dates are parsed with the device's default zone, so their difference is a
        // difference of wall-clock times. Example: start "20:00:00", now in the configured zone
        // 20:45 gives 45 minutes of progress on a bar whose maximum is, say, 90.
        try {
            //get DateTime of programme
            dateTimeProgramme = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", this.locale).parse(p.date_start + " " + p.heure_start);

            //get DateTime Now in Zone time
            df.setTimeZone(TimeZone.getTimeZone(timeZone));// Set text timezone on format
            // Formatting now in the configured zone and parsing it back in the default zone gives
            // a Date whose default-zone wall clock matches the configured zone's clock.
            dateNowTimeZone = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale).parse(df.format(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        //calculate the diff in min
        long diff = dateNowTimeZone.getTime() - dateTimeProgramme.getTime();
        // A programme that has not started yet gives a negative count, e.g. -30 half an hour
        // before; ProgressBar clamps it to its minimum.
        int min = (int) TimeUnit.MILLISECONDS.toMinutes(diff);
        holder.programme_length.setProgress(min);


        Date d = null;
        try {
            // The parsed day is midnight at its start in the default zone, so after(date) is true
            // only for tomorrow or later, never for today.
            d = new SimpleDateFormat("yyyy-MM-dd", this.locale).parse(p.date_start);
            if (d.after(date)) {
                // For a later day, the weekday abbreviation and day of month are shown in
                // parentheses beside the times.
                SimpleDateFormat sdf2 = new SimpleDateFormat("EEE d", this.locale);
                holder.programme_date_start.setText("(" + sdf2.format(d) + ")");
                holder.programme_date_start.setVisibility(View.VISIBLE);
            } else
                holder.programme_date_start.setVisibility(View.GONE);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Clearing the image first keeps a recycled row from showing the previous channel's icon
        // while Picasso loads the new one.
        holder.channel_icon.setImageBitmap(null);
        Picasso.get().load(p.channel.icon).into(holder.channel_icon);

        holder.img.setImageBitmap(null);
        // If the programme image fails to load, the test-card drawable is shown instead.
        Picasso.get().load(p.img).error(R.drawable.mire_tv).into(holder.img);

        // The whole Programme is stored as the row's tag for code that reads it back from the
        // view.
        holder.itemView.setTag(p);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows instead of failing.
        return (items != null && !items.isEmpty()) ? items.size() : 0;
    }
}
