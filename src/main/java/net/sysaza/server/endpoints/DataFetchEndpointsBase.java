package net.sysaza.server.endpoints;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.nate.FetchSpecification;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Base class for data fetch endpoints.
 */
public class DataFetchEndpointsBase extends NwRestEndpointBase implements NwApiRestEndpoint {

    /**
     * Sub-class of FetchSpecification which augments its filter criteria with the supplied parent NwId.
     */
    protected static class ParentFetchSpecification extends FetchSpecification {

        private final String parentNwId;
        private Document filterCriteria = null;

        ParentFetchSpecification(@NonNull final String parentId, @NonNull final FetchSpecification base) {
            super(base);
            parentNwId = parentId;
        }

        /**
         * @return the filter criteria set for the specification, adding to it a filter on the parent id
         */
        @Override
        @NonNull
        @SuppressWarnings("initialization")
        public Document getFilterCriteria() {
            // Built on the first call and cached, so later changes to the base filter are not
            // picked up. With parent "P1" and base filter {"Status":"Open"} the result is
            // {"$and":[{"nwHeaderId":"P1"},{"Status":"Open"}]}. With no base filter it is just
            // {"nwHeaderId":"P1"}.
            if (this.filterCriteria == null) {
                final Document parentTerm = new Document("nwHeaderId", parentNwId);
                final Document existingTerm = super.getFilterCriteria();
                // An empty base filter document is not null, so it is still combined under $and.
                if (existingTerm != null) {
                    final List<Document> filterDocs = new ArrayList<>(2);
                    filterDocs.add(parentTerm);
                    filterDocs.add(existingTerm);
                    filterCriteria = new Document("$and", filterDocs);
                } else {
                    filterCriteria = parentTerm;
                }
            }
            return filterCriteria;
        }
    }
}
