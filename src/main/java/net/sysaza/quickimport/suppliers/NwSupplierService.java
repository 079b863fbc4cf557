package net.sysaza.quickimport.suppliers;

/**
 * The suppliers a quick import works with: data operations, table information, currency defaults.
 */
public class NwSupplierService
{
    private OperationSupplier operationSupplier;
    private NwTableInfoSupplier tableInfoSupplier;
    private NwCurrencyDefaulter currencyDefaulter;

    /** @return the supplier of data operations. */
    public OperationSupplier getOperationSupplier() {
        return operationSupplier;
    }

    /** @param operationSupplier the supplier of data operations; returns this service. */
    public NwSupplierService setOperationSupplier(final OperationSupplier operationSupplier) {
        this.operationSupplier = operationSupplier;
        return this;
    }

    /** @return the supplier of table information. */
    public NwTableInfoSupplier getTableInfoSupplier() {
        return tableInfoSupplier;
    }

    /** @param tableInfoSupplier the supplier of table information; returns this service. */
    public NwSupplierService setTableInfoSupplier(final NwTableInfoSupplier tableInfoSupplier) {
        this.tableInfoSupplier = tableInfoSupplier;
        return this;
    }

    /** @return the currency defaulter. */
    public NwCurrencyDefaulter getCurrencyDefaulter() {
        return currencyDefaulter;
    }

    /** @param currencyDefaulter the currency defaulter; returns this service. */
    public NwSupplierService setCurrencyDefaulter(final NwCurrencyDefaulter currencyDefaulter) {
        this.currencyDefaulter = currencyDefaulter;
        return this;
    }
}
