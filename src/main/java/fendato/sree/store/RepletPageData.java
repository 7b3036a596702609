package fendato.sree.store;

import fendato.report.StylePage;
import fendato.sree.RepletRepository;
import fendato.sree.SreeLog;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * RepletPageData stores a style page report with replet engine.
 *
 */
public class RepletPageData implements PageReportData {
    /**
     * Create an instance of this class with data storage.
     * @param storage input storage object.
     * @param path the storage path where the data file is stored.
     */
    public RepletPageData(DataStorage storage, String path) {
	// This form leaves engine null. getPage then throws, and getPageCount returns 0.
	this.storage = storage;
	this.path = path;
    }

    /**
     * Create an instance of this class with specified repository engine.
     * @param engine repository engine.
     * @param id the id of the report in the engine.
     */
    public RepletPageData(RepletRepository engine, Object id) {
	this.engine = engine;
	this.id = id;
    }

    /**
     * gets a page from the report data.
     * @param pageNum the page number of the report page required.
     * @return the page object.
     */
    public StylePage getPage(int pageNum) {
	try {
	    return engine.getPage(id, pageNum);
	} catch (Exception ex) {
            SreeLog.print(ex);
	    throw new RuntimeException(ex.toString());
	}
    }

    /**
     * Get the total number of pages in this report.
     * @return the total number of pages in this report.
     */
    public int getPageCount() {
	try {
	    int n = -1;

	    // wait until the engine knows the page count
	    while((n = engine.getPageCount(id))<0) {
		Thread.sleep(500);
	    }

	    return n;
	} catch (Exception ex) {
            SreeLog.print(ex);
	    if(ex instanceof InterruptedException) {
		Thread.currentThread().interrupt();
	    }
	    if(engine == null) {
		return 0;
	    }
	    throw new RuntimeException(ex.toString());
	}
    }

    /**
     * Get the type of page report.
     * @return the string of the type of this report.
     */
    public String getType() {
	return "xgm";
    }

    public void write(OutputStream output) throws IOException {
	ZipOutputStream zip = new ZipOutputStream (output);

	// getPageCount is called again, and may poll, on every iteration. Entries are named "page0",
	// "page1", and so on.
	for (int i=0; i<getPageCount(); i++) {
	    ZipEntry ze = new ZipEntry ("page" + i);
	    zip.putNextEntry (ze);
	    PrintWriter pr = new PrintWriter (
		new OutputStreamWriter (zip, "UTF8"));
	    pr.println ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	    getPage (i).writeXML(pr);
	    // Only flushed, because closing the writer would also close the zip stream.
	    pr.flush();
	    zip.closeEntry();
	}

	zip.close();
    }

    private RepletRepository engine;
    private Object id;
    private DataStorage storage;
    private String path;
}
