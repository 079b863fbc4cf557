package net.sysaza.quickimport;

import net.sysaza.quickimport.mappers.csv.CSVMapper;
import net.sysaza.quickimport.suppliers.NwSupplierService;

/**
 * The parts of a quick import: the mapper reading the files, the suppliers of data operations and table
 * information, and the definition.
 */
public class QuickImportConfig
{
    private CSVMapper mapper;
    private NwSupplierService supplierService;
    private QuickImportDefinition definition;

    /** @return the mapper reading the files. */
    public CSVMapper getMapper() {
        return mapper;
    }

    /** @param mapper the mapper reading the files; returns this config. */
    public QuickImportConfig setMapper(final CSVMapper mapper) {
        this.mapper = mapper;
        return this;
    }

    /** @return the suppliers. */
    public NwSupplierService getSupplierService() {
        return supplierService;
    }

    /** @param supplierService the suppliers; returns this config. */
    public QuickImportConfig setSupplierService(final NwSupplierService supplierService) {
        this.supplierService = supplierService;
        return this;
    }

    /** @return the definition. */
    public QuickImportDefinition getDefinition() {
        return definition;
    }

    /** @param definition the definition; returns this config. */
    public QuickImportConfig setDefinition(final QuickImportDefinition definition) {
        this.definition = definition;
        return this;
    }
}
