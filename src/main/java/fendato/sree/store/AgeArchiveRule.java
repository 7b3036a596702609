package fendato.sree.store;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.util.Catalog;

import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * AgeArchiveRule is for age archive rule. 
 */
public class AgeArchiveRule extends ArchiveRule {
	
	/**
	 * The three amounts are added to each version's creation date in this order. No range check is
	 * made, so zero or negative values are kept as given.
	 */
	public AgeArchiveRule(int year, int month, int days) {
		this.year = year;
		this.month = month;
		this.days = days;	
	}
	
	/**
	 * Get the years.
	 */
	public int getYears() {
		return year;
	}
	
	/**
	 * Get the months.
	 */
	public int getMonths() {
		return month;
	}
	
	/**
	 * Get the days.
	 */
	public int getDays() {
		return days;
	}
	
	/**
     * Process the archive process according to this rule.
     * @param archive The report archive used to access report repository.
     * @param path The file or folder to which to apply this rule.
     * @throws ArchiveException if there's an error in program.
     */
    public void process(ReportArchive archive, String path) throws ArchiveException {
    	 if (archive.fileExists(path, null)) {
    		 processFile(archive, path);
    	 }
    	 else if (archive.folderExists(path)) {
    		 String[] files = archive.getFiles(path, true);
    		 
    		 for (int i = 0; i < files.length; i++) {
    			 // if the path has its archive rule, can't be processed again
    			 if (archive.getArchiveRule(files[i]) == null) {
    				 processFile(archive, files[i]);
    			 }
    		 }
    	 }
    }
    
    /**
     * Each version returned by getVersions(path, true) is aged and removed on its own, using that
     * version's creation date.
     */
    private void processFile(ReportArchive archive, String path) {
    	VersionInfo[] versions = 	archive.getVersions(path, true);
    	 	
    	for (int i = 0; i < versions.length; i++) {
    		processVersion(archive,path, versions[i].getCreationDate(), 
    				versions[i].getVersion());
    	} 
    }
    
    private void processVersion(ReportArchive archive, String path, Date d, String version) {
        Date current = new Date();
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(d);
        // Years, then months, then days are added, and Calendar clamps the day of month at each
        // step. For example, Jan 31 plus 1 month gives Feb 28 in a non-leap year, and plus 1 day
        // gives Mar 1.
        calendar.add(Calendar.YEAR, year);
        calendar.add(Calendar.MONTH, month);
        calendar.add(Calendar.DATE, days);
        // The version is removed only when now is strictly after the cutoff, so a version exactly
        // at the cutoff is kept.
        if (current.after(calendar.getTime())) {
            // Any per-user archive removes permanently, whatever report.archive.delete.perm says.
            boolean deletePerm = archive.getUser() != null ||
                "true".equals(
    				SreeEnv.getProperty("report.archive.delete.perm", "false"));
    		   
            if (archive.removeFile(path, version, deletePerm)) {
    		SreeLog.print("Report removed at " + new Date() +
    					  " according to age archive rule: " + path, 
				      SreeLog.INFO);
			}
        }
    }
    
    /**
     * Write XML representation.
     */
    public void writeXML(PrintWriter writer) {
    	writer.print("<archiveRule type=\"");
		writer.println(ArchiveConstants.AGE + "\" years=\"" + getYears() + "\"" + " months=\"" +
			       getMonths() + "\"" + " days=\"" + getDays()  + "\"/>");
    }
    
    /**
     * Get the archive rule string.
     */
    public String getArchiveRuleString() {
    	return Catalog.getCatalog().getString("common.sree.store.deleteOlderThanParam", 
    					      new Integer(year), 
    					      new Integer(month), 
    					      new Integer(days));
    }
    
    public String toString() {
	return "AgeArchiveRule [year=" + year + ", month=" + month + 
	    ", days=" + days + "]";		
    }
    
    private int year = 0;
    private int month = 0;
    private int days = 0; 
}
