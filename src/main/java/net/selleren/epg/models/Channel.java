package net.selleren.epg.models;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A channel, whose id is its name, with its icon URL and, when a provider is given, its number
 * there (canal). fai.xml uses the same shape for the providers.
 */
@Root(name = "channel", strict = false)
public class Channel {
    @Attribute
    public String id;
    @Attribute
    public String name;
    @Attribute(required = false)
    public String icon;
    @Attribute(required = false)
    public String canal;
}
