// Stand-in for the logic-block and application code generator and compiler (a separate build host): a generation
// job only records what it was asked to generate; no code is generated or compiled.
package net.sysaza.generationhandler;

import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;

import org.bson.Document;

/**
 * Runs generation batch jobs (stand-in).
 */
public final class CodeGenerator {

    private CodeGenerator() {
    }

    /**
     * Records a generation request.
     * @param jobType the batch job type (V2_LBGEN, V2_APPGEN, V2_GENALLLB, V2_GENALLAPP)
     * @param details the job's details (the nwId of the logic block or application)
     * @return the job's results: what was asked for and when
     */
    public static Document generate(String jobType, Document details) {
        NwServerLogger.info(() -> "Code generator stand-in: " + jobType + " " + details.toJson());
        return new Document("Generated", jobType).append("Request", details)
            .append("GeneratedAt", NwDateUtils.toISODateTimeNow());
    }
}
