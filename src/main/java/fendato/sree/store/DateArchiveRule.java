package fendato.sree.store;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.SUtil;
import fendato.util.Catalog;

import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * DateArchiveRule is for date archive rule. 
 */
public class DateArchiveRule extends ArchiveRule {

    public DateArchiveRule(Date date) {
        super();
        this.date = date;
    }

    /**
     * month is zero-based as in Calendar.MONTH, so 0 is January.
     */
    public DateArchiveRule(int year, int month, int date) {
        super();
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        this.date = calendar.getTime();
    }
	
    /**
     * Get the date.
     */
    public Date getDate() {
	return date;
    }
	
    /**
     * Process the archive process according to this rule.
     * @param archive The report archive used to access report repository.
     * @param path the file/folder to which to apply this rule.
        * @throws ArchiveException if there's an error in program.
     */
    public void process(ReportArchive archive, String path) throws ArchiveException {
	 // Nothing is removed until now is strictly after date; a null date leaves the rule inert.
	 Date current = new Date();

         if (date == null || !current.after(date)) {
	     return;
	 }

	 // Any per-user archive removes permanently, whatever the property says.
	 boolean deletePerm = archive.getUser() != null ||
	     "true".equals(SreeEnv.getProperty("report.archive.delete.perm", "false"));
	 // A non-versioned archive is always asked to remove version "1.1"; a versioned archive gets
	 // null.
	 String version = !archive.isVersioned() ? "1.1" : null;

	 if (archive.fileExists(path, null)) {
	     if (archive.removeFile(path, version, deletePerm)) {
		 SreeLog.print("Report removed at " + new Date() +
			    " according to date archive rule: " + path, SreeLog.INFO);
	     }
	 }
	 else if (archive.folderExists(path)) {
	     // Unlike the age rule, each file is removed as a whole rather than version by version.
	     String[] files = archive.getFiles(path, true);
		 
	     for (int i = 0; i < files.length; i++) {
		 // if the path has its archive rule, can't be processed again
		 if (archive.getArchiveRule(files[i]) == null &&
		     archive.removeFile(files[i], version, deletePerm)) {
		     SreeLog.print("Report removed at " + new Date() +
				" according to date archive rule: " + files[i], SreeLog.INFO);
		 }
	     }
	 }
    }

    /**
     * Write XML representation.
     */
    public void writeXML(PrintWriter writer) {
	writer.print("<archiveRule type=\"");
	// The date is written as epoch milliseconds so createArchiveRule can read it back; date must
	// not be null here.
	writer.print(ArchiveConstants.DATE + "\" date=\"" + getDate().getTime() + "\"/>\n");
    }
    
    /**
     * Get the archive rule string.
     */
    public String getArchiveRuleString() {
	return Catalog.getCatalog().getString("common.sree.deleteAfterDateParam", 
					      SUtil.getDateTimeFormat().format(date));
    }
    
    public String toString() {
	return "DateArchiveRule [date=" + date + "]";
    }
	
    private Date date;
}
