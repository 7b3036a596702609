package fendato.sree.soap.schedule;

import fendato.sree.soap.RepletRequestStruct;
import fendato.sree.soap.security.PermissionStruct;
import fendato.sree.soap.store.ArchiveRuleStruct;

/**
 * Bean for one replet action of a scheduled task, held in ScheduleTaskStruct.repletActions.
 * Locale, emails, from and notifies start as empty strings. Pdf, csv, message and the archive
 * fields start as null. Check each field against its own default.
 */
public class RepletActionStruct {
    
    /**
     * Setter for property repletName.
     * @param repletName New value of property repletName.
     */
    public void setRepletName(String repletName) {
        this.repletName = repletName;
    }
    
    /**
     * Getter for property repletName.
     * @return Value of property repletName.
     */
    public String getRepletName() {
        return repletName;
    }
    
    /**
     * Getter for property locale.
     * @return Value of property locale.
     */
    public String getLocale() {
        return locale;
    }
    
    /**
     * Setter for property locale.
     * @param locale New value of property locale.
     */
    public void setLocale(String locale) {
        this.locale = locale;
    }
    
    /**
     * Setter for property printers.
     * @param printers New value of property printers.
     */
    public void setPrinters(String[] printers) {
        this.printers = printers;
    }

    /**
     * Getter for property printers.
     * @return Value of property printers.
     */
    public String[] getPrinters() {
        return printers;
    }
    
    /**
     * Setter for property pdf.
     * @param pdf New value of property pdf.
     */
    public void setPDF(String pdf) {
        this.pdf = pdf;
    }
    
    /**
     * Getter for property pdf.
     * @return Value of property pdf.
     */
    public String getPDF() {
        return pdf;
    }
    
    
    /**
     * Setter for property csv.
     * @param csv New value of property csv.
     */
    public void setCSV(String csv) {
        this.csv = csv;
    }
    
    /**
     * Getter for property csv.
     * @return Value of property csv.
     */
    public String getCSV() {
        return csv;
    }
    
    /**
     * Setter for property emails.
     * @param emails New value of property emails.
     */
    public void setEmails(String emails) {
        this.emails = emails;
    }
    
    /**
     * Getter for property emails.
     * @return Value of property emails.
     */
    public String getEmails() {
        return emails;
    }
    
    /**
     * Setter for property from.
     * @param from New value of property from.
     */
    public void setFrom(String from) {
        this.from = from;
    }
    
    /**
     * Getter for property from.
     * @return Value of property from.
     */
    public String getFrom() {
        return from;
    }
    
    /**
     * Setter for property format.
     * @param format New value of property format.
     */
    public void setFormat(String format) {
        this.format = format;
    }
    
    /**
     * Getter for property format.
     * @return Value of property format.
     */
    public String getFormat() {
        return format;
    }
    
    
    /**
     * Setter for property notifies.
     * @param notifies New value of property notifies.
     */
    public void setNotifies(String notifies) {
        this.notifies = notifies;
    }
    
    /**
     * Getter for property notifies.
     * @return Value of property notifies.
     */
    public String getNotifies() {
        return notifies;
    }
    
    /**
     * Setter for property message.
     * @param message New value of property message.
     */
    public void setMessage(String message) {
        this.message = message;
    }
    
    /**
     * Getter for property message.
     * @return Value of property message.
     */
    public String getMessage() {
        return message;
    }
    
    
    /**
     * Setter for property archivePath.
     * @param archivePath New value of property archivePath.
     */
    public void setArchivePath(String archivePath) {
        this.archivePath = archivePath;
    }
    
    /**
     * Getter for property archivePath.
     * @return Value of property archivePath.
     */
    public String getArchivePath() {
        return archivePath;
    }
    
    /**
     * Setter for property archiveFormat.
     * @param archiveFormat New value of property archiveFormat.
     */
    public void setArchiveFormat(int archiveFormat) {
        this.archiveFormat = archiveFormat;
    }
    
    /**
     * Getter for property archiveFormat.
     * @return Value of property archiveFormat.
     */
    public int getArchiveFormat() {
        return archiveFormat;
    }
    
    /**
     * Setter for property archiveComment.
     * @param archiveComment New value of property archiveComment.
     */
    public void setArchiveComment(String archiveComment) {
        this.archiveComment = archiveComment;
    }
    
    /**
     * Getter for property archiveComment.
     * @return Value of property archiveComment.
     */
    public String getArchiveComment() {
        return archiveComment;
    }
    
    /**
     * Setter for property archivePermissionStruct.
     * @param archivePermissionStruct New value of property archivePermissionStruct.
     */
    public void setArchivePermissionStruct(PermissionStruct archivePermissionStruct) {
        this.archivePermissionStruct = archivePermissionStruct;
    }
    
    /**
     * Getter for property archivePermissionStruct.
     * @return Value of property archivePermissionStruct.
     */
    public PermissionStruct getArchivePermissionStruct() {
        return archivePermissionStruct;
    }
    
    /**
     * Setter for property archiveRuleStruct.
     * @param archiveRuleStruct New value of property archiveRuleStruct.
     */
    public void setArchiveRuleStruct(ArchiveRuleStruct archiveRuleStruct) {
        this.archiveRuleStruct = archiveRuleStruct;
    }

    /**
     * Getter for property archiveRuleStruct.
     * @return Value of property archiveRuleStruct.
     */
    public ArchiveRuleStruct getArchiveRuleStruct() {
        return archiveRuleStruct;
    }
    
    /**
     * Setter for property repletRequestStruct.
     * @param repletRequestStruct New value of property repletRequestStruct.
     */
    public void setRepletRequestStruct(RepletRequestStruct repletRequestStruct) {
        this.repletRequestStruct = repletRequestStruct;
    }
    
    /**
     * Getter for property repletRequestStruct.
     * @return Value of property repletRequestStruct.
     */
    public RepletRequestStruct getRepletRequestStruct() {
        return repletRequestStruct;
    }
    
    /**
     * repletName and repletRequestStruct have no initializer and start as null.
     */
    private String repletName;
    private String locale = "";
    /**
     * An empty array, not null, so a new action can be looped over with no printers.
     */
    private String[] printers = new String[0];
    private String pdf = null;
    private String csv = null;
    private String emails = "";
    private String from = "";
    /**
     * Format is a string that defaults to "PDF", while archiveFormat below is an int code.
     */
    private String format = "PDF";
    private String notifies = "";
    private String message = null;
    private String archiveComment = null;
    private String archivePath = null;
    /**
     * Defaults to 9. This class does not check the value or list the allowed codes.
     */
    private int archiveFormat = 9;
    private RepletRequestStruct repletRequestStruct;
    /**
     * Both stay null until set. An action with no archive settings carries nulls here, not empty
     * objects.
     */
    private PermissionStruct archivePermissionStruct = null;
    private ArchiveRuleStruct archiveRuleStruct = null;
}
