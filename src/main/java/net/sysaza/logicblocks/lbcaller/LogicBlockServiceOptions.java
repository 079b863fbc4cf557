package net.sysaza.logicblocks.lbcaller;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The options of a logic block run (mode, block name, error handling).
 */
public class LogicBlockServiceOptions
{
    private final String logicBlockName;
    private final boolean throwErrorsAsException;
    private final String lbMode;
    private final boolean isHD;
    private final String currentRow;

    private LogicBlockServiceOptions(Builder b) {
        logicBlockName = b.logicBlockName;
        throwErrorsAsException = b.throwErrorsAsException;
        lbMode = b.lbMode;
        isHD = b.isHD;
        currentRow = b.currentRow;
    }

    /** @return the name of the block to run. */
    public String getLogicBlockName() {
        return logicBlockName;
    }

    /** @return true when errors of the block are thrown as an NwException instead of returned. */
    public boolean isThrowErrorsAsException() {
        return throwErrorsAsException;
    }

    /** @return the mode (a LogicBlockMode value: create, update, delete), null when not given. */
    public @Nullable String getLbMode() {
        return lbMode;
    }

    /** @return true when the block runs for a header-detail record. */
    public boolean isHD() {
        return isHD;
    }

    /** @return the nwId of the detail row a header-detail run is for, if any. */
    public @Nullable String getCurrentRow() {
        return currentRow;
    }

    /** Builds the options. */
    public static class Builder
    {
        private String logicBlockName;
        private boolean throwErrorsAsException;
        private String lbMode;
        private boolean isHD;
        private String currentRow;

        /** Sets the name of the block to run. */
        public Builder setLogicBlockName(String name) {
            logicBlockName = name;
            return this;
        }

        /** Sets whether errors are thrown as an NwException. */
        public Builder setThrowErrorsAsException(boolean value) {
            throwErrorsAsException = value;
            return this;
        }

        /** Sets the mode (a LogicBlockMode value). */
        public Builder setLbMode(String mode) {
            lbMode = mode;
            return this;
        }

        /** Sets whether the block runs for a header-detail record. */
        public Builder setIsHD(boolean value) {
            isHD = value;
            return this;
        }

        /** Sets the detail row a header-detail run is for. */
        public Builder setCurrentRow(String nwId) {
            currentRow = nwId;
            return this;
        }

        /** @return the options. */
        public LogicBlockServiceOptions build() {
            return new LogicBlockServiceOptions(this);
        }
    }
}
