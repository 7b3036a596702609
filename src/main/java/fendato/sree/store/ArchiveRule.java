package fendato.sree.store;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * ArchiveRule defines the rule of a report archive.
 */
public abstract class ArchiveRule implements Serializable {
    /**
     * Process the archive process according to this rule.
     * @param archive The report archive used to access report repository.
     * @param path the file/folder to which to apply this rule.
     * @throws ArchiveException if there's an error in program.
     */
    abstract public void process(ReportArchive archive, String path) throws ArchiveException;
	
    /**
     * Write XML representation.
     */
    abstract public void writeXML(PrintWriter writer);
    
    /**
     * Get the archive rule String.
     */
    abstract public String getArchiveRuleString();

    /**
     * Create the archive rule object.
     */
    public static ArchiveRule createArchiveRule(Element elem) throws ArchiveException {
        // A null element yields null, and so does any unrecognized type, including the empty one
        // DOM returns for a missing attribute.
        if (elem == null) {
            return null;
        }
        
        String type = elem.getAttribute("type");
        if (type == null) {
            return null;
        }
        
        ArchiveRule rule = null;
        if (type.equals(ArchiveConstants.AGE)) {
            // Each numeric attribute must be present and numeric; otherwise an ArchiveException is
            // thrown and no rule is built.
            int years = getIntValue(elem.getAttribute("years"));
            int months = getIntValue(elem.getAttribute("months"));
            int days = getIntValue(elem.getAttribute("days"));
            rule = new AgeArchiveRule(years, months, days);
        }
        else if (type.equals(ArchiveConstants.DATE)) {
            // The date is milliseconds since the epoch, as written by DateArchiveRule.writeXML.
            long time = getLongValue(elem.getAttribute("date"));
            rule = new DateArchiveRule(new Date(time));
        }
        else if (type.equals(ArchiveConstants.VERSION)) {
            int versions = getIntValue(elem.getAttribute("versions"));
            rule = new VersionArchiveRule(versions);
        }
        
        return rule;
    }
    
    /**
     * Test whether a string is all consist of digit.
     */
    private static boolean isDigit(String str) {
        // Null and empty input are rejected; only digits and a leading '-' are allowed.
        if (str == null || str.equals("")) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '-' ? (i != 0 || str.length() == 1) : !Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Get long value from a string format.
     */
    private static long getLongValue(String str) throws ArchiveException {
        if (!isDigit(str)) {
            throw new ArchiveException("The value: " + str + " is not number");
        }
        
        // A value outside the long range passes the check above but fails here.
        try {
            return new Long(str).longValue();
        }
        catch (NumberFormatException ex) {
            throw new ArchiveException("The value: " + str + " is not number");
        }
    }
    
    /**
     * Get int value from a string format.
     */
    private static int getIntValue(String str) throws ArchiveException {
        if (!isDigit(str)) {
            throw new ArchiveException("The value: " + str + " is not number");
        }
        
        // A value outside the int range, e.g. 3000000000, passes the check above but fails here.
        try {
            return new Integer(str).intValue();
        }
        catch (NumberFormatException ex) {
            throw new ArchiveException("The value: " + str + " is not number");
        }
    }
}
