package net.selleren.epg.models;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One airing of a programme: its details as attributes, its channel as a nested element.
 * Times are Berlin local time, date_start "yyyy-MM-dd", heure_start and heure_stop "HH:mm:ss",
 * start "yyyy-MM-dd HH:mm:ss"; length is in minutes, date is the year or "0", rating "0" is none.
 */
@Root(name = "programme", strict = false)
public class Programme {
    @Attribute
    public String uid;
    @Attribute
    public String showview;
    @Attribute
    public String title;
    @Attribute(required = false)
    public String sub_title;
    @Attribute(required = false)
    public String episode_num;
    @Attribute
    public String category;
    @Attribute(required = false)
    public String sub_category;
    @Attribute
    public String date;
    @Attribute(required = false)
    public String country;
    @Attribute
    public String length;
    @Attribute(required = false)
    public String desc;
    @Attribute(required = false)
    public String critique;
    @Attribute(required = false)
    public String director;
    @Attribute(required = false)
    public String actor;
    @Attribute(required = false)
    public String composer;
    @Attribute(required = false)
    public String presenter;
    @Attribute
    public String csa;
    @Attribute(required = false)
    public String canal;
    @Attribute(required = false)
    public String rating;
    @Attribute(required = false)
    public String img;
    @Attribute
    public String date_start;
    @Attribute
    public String heure_start;
    @Attribute
    public String heure_stop;
    @Attribute
    public String start;
    @Element
    public Channel channel;
}
