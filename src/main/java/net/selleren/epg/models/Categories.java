package net.selleren.epg.models;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * The categories the filter offers; no category element reads as an empty list.
 */
@Root(name = "categories", strict = false)
public class Categories {
    @ElementList(entry = "category", inline = true, required = false)
    public List<Category> category = new ArrayList<>();
}
