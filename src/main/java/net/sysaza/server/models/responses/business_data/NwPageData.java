/*
 * Carries paging numbers as plain ints that default to 0. For offset 30, limit 15 and total 42,
 * toString prints {"offset": 30, "limit": 15, "total": 42}.
 */
package net.sysaza.server.models.responses.business_data;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.Schema;

@Schema()
public class NwPageData {

    private int offset;

    private int limit;

    private int total;

    /** Constructor */
    public NwPageData() {
        super();
    }

    /** Constructor */
    public NwPageData(final int offset, final int limit, final int total) {
        this.offset = offset;
        this.limit = limit;
        this.total = total;
    }

    /** Getter */
    @Schema(example = "15")
    public int getLimit() {
        return this.limit;
    }

    /** Getter */
    public int getOffset() {
        return this.offset;
    }

    /** Getter */
    @Hidden()
    public int getTotal() {
        // Hidden from the OpenAPI schema but still included in toString.
        return this.total;
    }

    @Override
    public String toString() {
        return "{\"offset\": " + this.offset + ", \"limit\": " + this.limit + ", \"total\": " + this.total + "}";
    }

}
