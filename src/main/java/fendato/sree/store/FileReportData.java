package fendato.sree.store;

import java.io.IOException;
import java.io.InputStream;

/**
 * FileReportData stores the report data in files in the file system.
 */
public interface FileReportData extends ReportData {
    /**
     * Get the input stream associated with this data.
     */
    public InputStream getInputStream() throws IOException;
    
    /**
     * Get the file size of this data.
     */
    public long getFileSize();
    
    /**
     * Release any resource hold on this file. This should be called after
     * the getInputStream() is called.
     */
    public void dispose();
}
