package net.sysaza.server.models;

import io.swagger.v3.oas.annotations.media.Schema;

import net.sysaza.utilities.data.NwDataEnabled;

import org.bson.Document;

/**
 * The {@code nwFilter} of a request: a Mongo-style filter document ({@code {"Field": value}}, {@code $and},
 * {@code $or}, {@code $in}, {@code $lt}, {@code $lte}, {@code $gt}, {@code $gte}, {@code $empty}).
 */
@Schema(name = "nwFilter", description = "Filter document, e.g. {\"CreditLimit\": {\"$gte\": 1000}}")
@NwDataEnabled
public class NwFilter {

    private Document filterDoc;

    /** @return the filter document. */
    public Document getFilterDoc() {
        return filterDoc;
    }

    /** @param filterDoc the filter document. */
    public void setFilterDoc(Document filterDoc) {
        this.filterDoc = filterDoc;
    }
}
