package net.selleren.epg.models;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * One programme category, shown as a filter entry.
 */
@Root(name = "category", strict = false)
public class Category {
    @Attribute
    public String label;
}
