package net.sysaza.batch;

/**
 * The states of a batch job record; the record's JobStatus field holds the constant's name.
 */
public enum BatchJobStatus {
    QUEUED("Queued"),
    RUNNING("Running"),
    COMPLETED("Completed"),
    FAILED("Failed"),
    CANCELLED("Cancelled");

    private final String label;

    BatchJobStatus(String label) {
        this.label = label;
    }

    /**
     * @return the status as shown to users
     */
    public String getLabel() {
        return label;
    }
}
