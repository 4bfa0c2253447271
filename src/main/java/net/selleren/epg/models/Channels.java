package net.selleren.epg.models;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of channels (or of providers, for fai.xml); no channel element reads as an empty list.
 */
@Root(name = "channels", strict = false)
public class Channels {
    @ElementList(entry = "channel", inline = true, required = false)
    public List<Channel> channel = new ArrayList<>();
}
