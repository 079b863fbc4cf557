package net.sysaza.batch;

/**
 * The batch job types, each with the kind of server that runs it.
 */
public enum BatchJobType {
    V2_LBGEN(BatchServerType.GEN),
    V2_GENALLLB(BatchServerType.GEN),
    V2_APPGEN(BatchServerType.GEN),
    V2_GENALLAPP(BatchServerType.GEN),
    V2_DEBUG(BatchServerType.GEN),
    REPORT_EXEC(BatchServerType.GEN);

    private final BatchServerType serverType;

    BatchJobType(BatchServerType serverType) {
        this.serverType = serverType;
    }

    /**
     * @return the kind of server that runs jobs of this type
     */
    public BatchServerType getServerType() {
        return serverType;
    }
}
