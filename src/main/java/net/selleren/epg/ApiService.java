/*
 * Declares the EPG web service as a Retrofit interface. Each method issues a GET to one server
 * script or file, relative to the client's base URL, sends its arguments as query-string values,
 * and returns an unexecuted Call that the caller must run with enqueue or execute. Every method
 * carries the same Domain-Name header with the value API_EPG. Bodies are turned into Programmes,
 * Channels, Categories or a String by the converter the Retrofit instance was built with.
 */
package net.selleren.epg;

import net.selleren.epg.models.Categories;
import net.selleren.epg.models.Channels;
import net.selleren.epg.models.Programmes;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;

/**
 * House all web service calls
 */
interface ApiService {

    /**
     * Takes the same four query values as getProgrammes but targets a separate script. Retrofit
     * leaves out any query parameter passed as null.
     */
    @GET("sql_programmes_soiree.php")
    @Headers("Domain-Name: API_EPG")
    Call<Programmes> getProgrammesSoiree(@Query("timestart") String timestart, @Query("channels") String channels, @Query("category") String category, @Query("lang") String lang);

    @GET("sql_programmes.php")
    @Headers("Domain-Name: API_EPG")
    Call<Programmes> getProgrammes(@Query("timestart") String timestart, @Query("channels") String channels, @Query("category") String category, @Query("lang") String lang);


    /**
     * Fetches a single programme by showview and uid. Unlike the list queries, it also sends the
     * current_fai value.
     */
    @GET("sql_programme.php")
    @Headers("Domain-Name: API_EPG")
    Call<Programmes> getProgramme(@Query("showview") String showview, @Query("uid") String uid, @Query("current_fai") String current_fai, @Query("lang") String lang);

    @GET("sql_programmes_for_panel.php")
    @Headers("Domain-Name: API_EPG")
    Call<Programmes> getProgrammesDay(@Query("showview") String showview, @Query("uid") String uid, @Query("lang") String lang);


    /**
     * Sends six query values, all as strings, so the caller must format any ids or categories
     * itself.
     */
    @GET("sql_suggestion.php")
    @Headers("Domain-Name: API_EPG")
    Call<Programmes> getSuggestion(@Query("uid") String uid, @Query("title") String title, @Query("sub_category") String sub_category,
                                   @Query("category") String category, @Query("channels") String channels, @Query("lang") String lang);

    @GET("sql_search.php")
    @Headers("Domain-Name: API_EPG")
    Call<Programmes> getSearch(@Query("q") String q,@Query("channels") String channels, @Query("lang") String lang);

    @GET("sql_categories.php")
    @Headers("Domain-Name: API_EPG")
    Call<Categories> getCategories(@Query("channels") String channels, @Query("lang") String lang);

    @GET("sql_programmes_for_category.php")
    @Headers("Domain-Name: API_EPG")
    Call<Programmes> getProgrammesCategory(@Query("timestart") String timestart, @Query("channels") String channels, @Query("category") String category, @Query("lang") String lang);

    @GET("sql_channels.php")
    @Headers("Domain-Name: API_EPG")
    Call<Channels> getChannels(@Query("current_fai") String current_fai, @Query("lang") String lang);

    @GET("sql_channels_fai.php")
    @Headers("Domain-Name: API_EPG")
    Call<Channels> getChannelsFAI(@Query("current_fai") String current_fai, @Query("lang") String lang);

    @GET("sql_my_channels.php")
    @Headers("Domain-Name: API_EPG")
    Call<Channels> getMyChannels(@Query("channels") String channels, @Query("current_fai") String current_fai, @Query("lang") String lang);

    /**
     * Requests a static XML file rather than a PHP script. The result is still read as Channels.
     */
    @GET("fai.xml")
    @Headers("Domain-Name: API_EPG")
    Call<Channels> getFAI(@Query("lang") String lang);

    /**
     * Typed as Call<String>, so the body comes back as text rather than as a model object.
     */
    @GET("sql_date.php")
    @Headers("Domain-Name: API_EPG")
    Call<String> getDateMax(@Query("lang") String lang);

    @GET("sql_programmes_next.php")
    @Headers("Domain-Name: API_EPG")
    Call<Programmes> getProgrammesNext(@Query("channel_id") String channel_id, @Query("start") String start,@Query("lang") String lang);

    /**
     * Narrows by channel_id and one date_day, whereas getProgrammesNext narrows by channel_id and
     * a start value.
     */
    @GET("sql_programmes_for_channel.php")
    @Headers("Domain-Name: API_EPG")
    Call<Programmes> getProgrammesByChannel(@Query("channel_id") String channel_id, @Query("date_day") String date_day,@Query("lang") String lang);


}
