package net.selleren.epg.models;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of programmes as the web API sends it; no programme element reads as an empty list.
 */
@Root(name = "programmes", strict = false)
public class Programmes {
    @ElementList(entry = "programme", inline = true, required = false)
    public List<Programme> programme = new ArrayList<>();
}
