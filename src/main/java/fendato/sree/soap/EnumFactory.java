/*
 * Holds the string names for repository archive types, scheduler output and file formats, schedule
 * time conditions and archive rules, and each constant's value is spelled exactly like its field
 * name. EnumTranslator converts most of these names to and from integer codes and compares them
 * with equals, so an equal literal works as well as the constant.
 */
package fendato.sree.soap;

public class EnumFactory {
    /**
    <p>Replet Repository Enumerations
    */
    public static final String REPLET = "REPLET";
    public static final String VERSIONED_ARCHIVE = "VERSIONED_ARCHIVE";
    public static final String NO_ARCHIVE = "NO_ARCHIVE";
    public static final String DEFAULT_ARCHIVE = "DEFAULT_ARCHIVE";

    /**
    <p>Scheduler Output Enumerations
    */
    public static final String TEMPLATE = "TEMPLATE";
    /**
     * TEMPLATE, GENERATED_FORMAT, REPORT, SVG and CSV also serve as format values: EnumTranslator
     * gives each an integer format code alongside those listed under the format heading.
     */
    public static final String GENERATED_FORMAT = "GENERATED_FORMAT";
    public static final String REPORT = "REPORT";
    public static final String SVG = "SVG";
    public static final String CSV = "CSV";
    /**
    <p>Scheduler Format Enumeration
    */
    public static final String PDF ="PDF";
    public static final String EXCEL = "EXCEL";
    public static final String EXCEL_DATA = "EXCEL_DATA";
    public static final String EXCEL_SHEET = "EXCEL_SHEET";
    public static final String RTF = "RTF";
    public static final String RTF_LAYOUT = "RTF_LAYOUT";
    public static final String HTML_BUNDLE = "HTML_BUNDLE";
    public static final String HTML = "HTML";
    public static final String HTML_BUNDLE_NO_PAGINATION = "HTML_BUNDLE_NO_PAGINATION";
    public static final String POSTSCRIPT = "POSTSCRIPT";

    /**
     * Time condition names, which EnumTranslator maps to codes -1 through 5, with AT as 0.
     */
    public static final String DAY_OF_MONTH ="DAY_OF_MONTH";
    public static final String DAY_OF_WEEK ="DAY_OF_WEEK";
    public static final String WEEK_OF_YEAR ="WEEK_OF_YEAR";
    public static final String WEEK_OF_MONTH ="WEEK_OF_MONTH";
    public static final String EVERY_DAY ="EVERY_DAY";
    public static final String LAST_DAY_OF_MONTH ="LAST_DAY_OF_MONTH";
    public static final String AT ="AT";

    /**
    <p>Schedule->Archive Rule Enumerations
    */
    public static final String DateArchiveRule ="DateArchiveRule";
    public static final String VersionArchiveRule ="VersionArchiveRule";
    public static final String AgeArchiveRule ="AgeArchiveRule";

}
