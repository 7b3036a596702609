/*
 * Converts between integer codes and the EnumFactory string names for three groups: archive types,
 * schedule time conditions and output formats. Each group has a to- method that turns a code into
 * a name, returning null when no branch matches, and a from- method that turns a name back into a
 * code, returning UNKNOWN_TYPE when none matches. All methods are static and keep no state. Each
 * chain of checks compares against distinct values, so branch order does not change the result.
 * Converting a shown code to a name and back returns the same code, except PDF code 1001.
 */
package fendato.sree.soap;

public class EnumTranslator {
    /**
     * Sentinel -9999, returned by each from- method for an unrecognised or null name; it lies
     * outside every code these methods produce, so it cannot be mistaken for a real one.
     */
    public static final int UNKNOWN_TYPE = -9999;
    public static final int UNKNOWN_FORMAT_TYPE = -9999;

    /**
    <br>Translate the integer archive type to the EnumFactory archive type,
    or null if unknown
    */
    public static String toRepletRepositoryEnum(int archiveType) {
        String value = null;
        // REPLET uses the separate code 2000, while the archive modes use 0 to 2; any other value,
        // such as 3 or -9999, falls through and yields null.
        if (2000 == archiveType) {
            value = EnumFactory.REPLET;
        } else if (0 == archiveType) {
            value = EnumFactory.NO_ARCHIVE;
        } else if (1 == archiveType) {
            value = EnumFactory.DEFAULT_ARCHIVE;
        } else if (2 == archiveType) {
            value = EnumFactory.VERSIONED_ARCHIVE;
        }

        return value;
    }

    /**
    <br>Translate the EnumFactory archive type to the integer archive type,
    or UNKNOWN_TYPE if unknown
    */
    public static int fromRepletRepositoryEnum(String archiveType) {
        int value = UNKNOWN_TYPE;

        // Calling equals on the constant rather than on the argument means a null name matches
        // nothing and yields UNKNOWN_TYPE instead of throwing a NullPointerException.
        if (EnumFactory.REPLET.equals(archiveType)) {
            value = 2000;
        } else if (EnumFactory.NO_ARCHIVE.equals(archiveType)) {
            value = 0;
        } else if (EnumFactory.DEFAULT_ARCHIVE.equals(archiveType)) {
            value = 1;
        } else if (EnumFactory.VERSIONED_ARCHIVE.equals(archiveType)) {
            value = 2;
        }
        return value;
    }

    /**
    <br>Translate the integer time condition to the EnumFactory
    time condition constant, or null if unknown
       */
    public static String toTimeConditionEnum(int timeCondition) {
        String value = null;
        // Valid codes run from -1 to 5: -1 is LAST_DAY_OF_MONTH, 0 AT, 1 EVERY_DAY, 2
        // DAY_OF_MONTH, 3 DAY_OF_WEEK, 4 WEEK_OF_MONTH and 5 WEEK_OF_YEAR; anything else gives
        // null.
        if (timeCondition == 0) {
            value = EnumFactory.AT;
        } else if (timeCondition == 2) {
            value = EnumFactory.DAY_OF_MONTH;
        } else if (timeCondition == 3) {
            value = EnumFactory.DAY_OF_WEEK;
        } else if (timeCondition == 1) {
            value = EnumFactory.EVERY_DAY;
        } else if (timeCondition == -1) {
            value = EnumFactory.LAST_DAY_OF_MONTH;
        }
        else if (timeCondition == 4) {
            value = EnumFactory.WEEK_OF_MONTH;
        }
        else if (timeCondition == 5) {
            value = EnumFactory.WEEK_OF_YEAR;
        }
        return value;
    }

    /**
    <br>Translate the EnumFactory time condition constant to the integer
    time condition, or UNKNOWN_TYPE if unknown
       */
    public static int fromTimeConditionEnum(String timeConditionStr) {
        int value = UNKNOWN_TYPE;

        // Mirrors toTimeConditionEnum, so for example "DAY_OF_WEEK" gives 3 and
        // toTimeConditionEnum(3) gives "DAY_OF_WEEK" again; matching is case-sensitive, so "at"
        // gives UNKNOWN_TYPE.
        if (EnumFactory.AT.equals(timeConditionStr)) {
            value = 0;
        } else if (EnumFactory.DAY_OF_MONTH.equals(timeConditionStr)) {
            value = 2;
        } else if (EnumFactory.DAY_OF_WEEK.equals(timeConditionStr)) {
            value = 3;
        } else if (EnumFactory.EVERY_DAY.equals(timeConditionStr)) {
            value = 1;
        } else if (EnumFactory.LAST_DAY_OF_MONTH.equals(timeConditionStr)) {
            value = -1;
        }
        else if (EnumFactory.WEEK_OF_MONTH.equals(timeConditionStr)) {
            value = 4;
        }
        else if (EnumFactory.WEEK_OF_YEAR.equals(timeConditionStr)) {
            value = 5;
        }

        return value;
    }

    /**
    <br>Translate the integer format type to the EnumFactory format
    constant, or null if unknown
       */
    public static String toFormatEnum(int formatType) {
        String value = null;
        // Codes 0, 10, 11 and 13, negatives, and anything above 14 other than 1001 to 1005 return
        // null; the 1000-range codes cover PDF, generated output and the three Excel variants.
        if (3 == formatType)
            value = EnumFactory.CSV;
        else if (5 == formatType)
            value = EnumFactory.HTML;
        else if (7 == formatType)
            value = EnumFactory.HTML_BUNDLE;
        else if (12 == formatType)
            value = EnumFactory.HTML_BUNDLE_NO_PAGINATION;
        else if (2 == formatType)
            value = EnumFactory.REPORT;
        else if (4 == formatType)
            value = EnumFactory.RTF;
        else if (6 == formatType)
            value = EnumFactory.RTF_LAYOUT;
        else if (8 == formatType)
            value = EnumFactory.SVG;
        else if (1 == formatType)
            value = EnumFactory.TEMPLATE;
        // note that pdf format type is both 9 and 1001
        else if (9 == formatType || 1001 == formatType)
            value = EnumFactory.PDF;
		else if (1002 == formatType)
			value = EnumFactory.GENERATED_FORMAT;
        else if (14 == formatType)
            value = EnumFactory.POSTSCRIPT;
        else if (1003 == formatType) {
            value = EnumFactory.EXCEL;
        }
        else if (1005 == formatType) {
            value = EnumFactory.EXCEL_DATA;
        }
        else if (1004 == formatType) {
            value = EnumFactory.EXCEL_SHEET;
        }

        return value;
    }

    /**
       <br>Translate the EnumFactory format constant to the integer
       format type, or UNKNOWN_TYPE if unknown
           */
    public static int fromFormatEnum(String formatTypeStr) {
        int value = UNKNOWN_TYPE;

        if (EnumFactory.CSV.equals(formatTypeStr)) {
            value = 3;
        } else if (EnumFactory.HTML.equals(formatTypeStr)) {
            value = 5;
        } else if (EnumFactory.HTML_BUNDLE.equals(formatTypeStr)) {
            value = 7;
        } else if (EnumFactory.HTML_BUNDLE_NO_PAGINATION.equals(formatTypeStr)) {
            value = 12;
        } else if (EnumFactory.REPORT.equals(formatTypeStr)) {
            value = 2;
        } else if (EnumFactory.RTF.equals(formatTypeStr)) {
            value = 4;
        } else if (EnumFactory.RTF_LAYOUT.equals(formatTypeStr)) {
            value = 6;
        } else if (EnumFactory.SVG.equals(formatTypeStr)) {
            value = 8;
        } else if (EnumFactory.TEMPLATE.equals(formatTypeStr)) {
            value = 1;
        } else if (EnumFactory.PDF.equals(formatTypeStr)) {
            // PDF maps back to 9 only, so a format stored as 1001 becomes 9 after toFormatEnum and
            // then fromFormatEnum, and comparing the codes before and after that round trip finds
            // them different.
            value = 9;
        } else if (EnumFactory.GENERATED_FORMAT.equals(formatTypeStr)) {
            value = 1002;
        } else if (EnumFactory.POSTSCRIPT.equals(formatTypeStr)) {
            value = 14;
        } else if (EnumFactory.EXCEL_DATA.equals(formatTypeStr)) {
            // equals needs an exact match, so "EXCEL" never matches the EXCEL_DATA or EXCEL_SHEET
            // branches, and testing it last still yields 1003.
            value = 1005;
        } else if (EnumFactory.EXCEL_SHEET.equals(formatTypeStr)) {
            value = 1004;
        }
        else if (EnumFactory.EXCEL.equals(formatTypeStr)) {
            value = 1003;
        }

        return value;
    }
}
