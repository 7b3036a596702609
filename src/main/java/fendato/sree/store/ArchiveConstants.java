/*
 * String constants for the report archive: storage type names compared against the
 * report.archive.storage property, the class names of the two built-in storages, and rule type
 * values.
 */
package fendato.sree.store;

import java.io.Serializable;

/**
 * ArchiveConstants stores the constant data used in report archive.
 */
public class ArchiveConstants implements Serializable {
    // Archive types
    public static final String NO_ARCHIVE = "No Archive"; 
    public static final String DEFAULT_ARCHIVE = "File System";
    public static final String VERSIONED_ARCHIVE = "CVS";
    public static final String CUSTOM_ARCHIVE = "Custom Archive";
	
    // Storage classes
    public static final String DEFAULT_STORAGE_CLASS = 
	"fendato.sree.store.impl.FileSystemStorage";
    public static final String VERSIONED_STORAGE_CLASS = 
	"fendato.sree.store.impl.CVSStorage";
	
    /**
     * AGE, DATE and VERSION are the type attribute values that ArchiveRule.createArchiveRule
     * matches to pick a rule class.
     */
    public static final String DISABLED = "disabled";
    public static final String AGE = "age";
    public static final String DATE = "date";
    public static final String VERSION = "version";
}
