package fendato.sree.store;

/**
 * ReportData stores the report data. It maintains the type information
 * associated with this report. Subclasses should extend ReportData to
 * maintain the actual data.
 */
public interface ReportData {
    /**
     * Report data type: report replet.
     */
    public static final String REPLET = "xgm";
    /**
     * Report data type: burst replet.
     */
    public static final String BURST = "srb";
    /**
     * Report data type: TXT file.
     */
    public static final String TEXT = "txt";
    /**
     * Report data type: PDF file.
     */
    public static final String PDF = "pdf";
    /**
     * Report data type: XLS file.
     */
    public static final String XLS = "xls";
    /**
     * Report data type: PPT file.
     */
    public static final String PPT = "ppt";
    /**
     * Report data type: RTF file.
     */
    public static final String RTF = "rtf";
    /**
     * Report data type: HTML file.
     */
    public static final String HTML_BUNDLE = "html_bundle";
    /**
     * Report data type: HTML file with no pagination.
     */
    public static final String HTML_BUNDLE_NO_PAGINATION = "html_bundle_no_pagination";
    /**
     * Report data type: CSV file.
    */
    public static final String CSV = "csv";
    /**
     * Report data type: SVG file.
     */      
    public static final String SVG = "svg";

    /**
     * Report data type: historical report.
     */
    public static final String REPORT = "xsr";
	
    /**
     * Get the type of the report data.
     */
    public String getType();
}
