/*
 * Collects the archive rules from a 6.5 report document into one ruleindex.xml under the new
 * repository root. process backs up the old rule file and loads or creates the new one. It stores
 * the document and its rule root in fields that processReportElement, exists and createArchiveRule
 * all read, so those methods work only after process has set them. A folder report contributes one
 * archive entry, and any other report contributes one per VersionInfo type. Each entry holds a
 * copy of the report's first ArchiveRule, and paths already present are left alone.
 */
package fendato.sree.store.port;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * File storage 6.5 to 7.0 upgrade utility for archive rules.
 */

public class Rule6_5Transformer {
   /**
    * Create a new instance of Rule6_5Transformer.
    * @param oroot old archive repository directory
    * @param nroot new archive repository directory
    */
   public Rule6_5Transformer(String oroot, String nroot) {
      this.oroot = oroot;
      this.nroot = nroot;
   }

   /**
    * Process the report file.
    * @param reportDocument the document of report.
    */
   public void process(Document reportDocument) throws Exception {
      NodeList elements = null;
      // backups ruleindex.xml
      String file = oroot + File.separator + RULE_FILE;
      // The backup result is ignored, so the conversion continues even when no old rule file was
      // copied.
      TransformerUtil.backup(file,
         oroot + File.separator + RULE_FILE_BACKUP);

      if(reportDocument != null) {
         elements = reportDocument.getElementsByTagName("Report");
      }

      file = nroot + File.separator + RULE_FILE;
      // The directory is created here because load writes a missing file without creating its
      // parent directories.
      new File(nroot).mkdirs();
      ruledoc = load(file);
      // The root that every new archive element is appended to and that exists searches.
      ruleroot = (Element) ruledoc.getElementsByTagName("rule").item(0);

      for(int i=0; elements!=null && i<elements.getLength(); i++) {
         processReportElement((Element) elements.item(i));
      }

      // Written once, after every report has been added in memory.
      TransformerUtil.save(file, ruledoc);
   }

   /**
    * Update report element.
    */
   protected void processReportElement(Element report) throws Exception {
      String entry = report.getAttribute("name");

      String folder = report.getAttribute("folder");

      // As in the file index transformer, only names with _rlinks after the first character are
      // skipped.
      if(entry.indexOf("_rlinks") > 0) { // skip _rlinks
        return;
      }

      NodeList elements = report.getElementsByTagName("ArchiveRule");

      // Reports without an ArchiveRule add nothing.
      if(elements == null || elements.getLength() <= 0) {
         return;
      }

      // Only the first ArchiveRule is used, for the folder entry and for every version entry
      // alike.
      String type = ((Element) elements.item(0)).getAttribute("type");
      Element rule = (Element) elements.item(0);

      if("true".equals(folder)) {
         // For example, folder entry reports gives path Archive/reports.
         String version = "Archive/" + entry;

         if(exists(version)) {
            return;
         }

         createArchiveRule(rule, version, type);
      }
      else {
         elements = report.getElementsByTagName("VersionInfo");

         for(int i=0; elements != null && i<elements.getLength(); i++) {
           Element ele = (Element) elements.item(i);
           String verison = ele.getAttribute("type");
           // For example, report reports/sales with a VersionInfo of type pdf gives path
           // Archive/reports/sales.pdf.
           String version = "Archive/" + entry + "." + verison;

           // return, not continue, so the first path already present also ends processing of this
           // report's remaining VersionInfo entries.
           if(exists(version)) {
              return;
           }

           createArchiveRule(rule, version, type);
         }
      }
   }

   /**
    * Create an <code>ArchiveRule</code> instance.
    */
   protected void createArchiveRule(Element rule, String version, String type) {
      Element ele = ruledoc.createElement("archive");
      ele.setAttribute("path", version);

      Element child = ruledoc.createElement("archiveRule");
      child.setAttribute("type", type);

      // Only the attributes belonging to the rule type are copied. For age, all three of years,
      // months and days are copied, even if some are empty.
      if(type.equals("age")) {
         child.setAttribute("years", rule.getAttribute("years"));
         child.setAttribute("months", rule.getAttribute("months"));
         child.setAttribute("days", rule.getAttribute("days"));
      }
      else if(type.equals("date")) {
         child.setAttribute("date", rule.getAttribute("date"));
      }
      else if(type.equals("version")) {
         child.setAttribute("versions", rule.getAttribute("versions"));
      }
      else {
         // A type other than age, date or version returns before anything is appended, so no entry
         // is recorded for that path.
         return;
      }

      Text text = ruledoc.createTextNode("\n");

      ele.appendChild(text);
      ele.appendChild(child);
      ele.appendChild(text);

      ruleroot.appendChild(ele);
      ruleroot.appendChild(text);
   }

   /**
    * Check if the specific path exists in the ArchiveRuleManager.
    * @param path the specific path for ArchiveRule.
    */
   protected boolean exists(String path) {
      // Every archive descendant of the rule root is compared by its path attribute.
      NodeList elements = ruleroot.getElementsByTagName("archive");

      for(int i=0; i<elements.getLength(); i++) {
         Element ele = (Element) elements.item(i);

         if(path.equals(ele.getAttribute("path"))) {
            return true;
         }
      }

      return false;
   }

   /**
    * Write xml content to the output stream.
    * @param writer <tt>PrintWriter</tt>.
    * @param root   <tt>Document</tt>  root element.
    */
   protected void writeXML(PrintWriter writer, Document root)
      throws IOException {
      // The rule file is rebuilt from archive elements alone: each holds one archiveRule with the
      // attributes for its type, and other types keep only type.
      writer.print("<?xml version=\"1.0\"?>\n");
      writer.print("<rule>\n");
      writer.println("<Version> 7.0 </Version>");

      Element ele = (Element)root.getElementsByTagName("rule").item(0);
      NodeList elements = ele.getElementsByTagName("archive");

      for(int i=0; i<elements.getLength(); i++) {
         ele = (Element) elements.item(i);
         writer.print("<archive path=\"" + ele.getAttribute("path"));
         writer.print("\">\n");
         ele = (Element) ele.getElementsByTagName("archiveRule").item(0);
         String type = ele.getAttribute("type");
         writer.print("<archiveRule type=\"" + type +"\"");

         if(type.equals("age")) {
            writer.print(" years=\"" + ele.getAttribute("years") + "\"");
            writer.print(" months=\"" + ele.getAttribute("months") + "\"");
            writer.print(" days=\"" + ele.getAttribute("days") + "\"");
         }
         else if(type.equals("date")) {
            writer.print(" date=\"" + ele.getAttribute("date") + "\"");
         }
         else if(type.equals("version")) {
            writer.print(" versions=\"" + ele.getAttribute("versions") + "\"");
         }

         writer.println(">");
         writer.println("</archiveRule>");
         writer.print("</archive>\n");
      }

      writer.print("</rule>\n");
      writer.close();
   }

   /**
    * Load the xml file.
    * @param xmlfile <tt>xml file name</tt> of xml file.
    * @return <tt>Document</tt> object.
    */
   protected Document load(String xmlfile) throws IOException {
      InputStream fis = null;
      File xml = new File(xmlfile);

      // A missing file is replaced by an empty rule root, so ruleroot is never null after a fresh
      // load.
      if(!xml.exists()) { // create a new one
         OutputStream output = new FileOutputStream(xml);
         PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, "UTF8"));

         writer.print("<?xml version=\"1.0\"?>\n");
         writer.print("<rule>\n</rule>");

         writer.close();

         output.close();
      }

      fis = new FileInputStream(xml);

      if(fis != null) {
         fis = new BufferedInputStream(fis);
      }

      // A parse failure surfaces as an IOException that names the file and carries the cause.
      try {
         return TransformerUtil.parseXML(fis);
      }
      catch(Exception ex) {
         throw new IOException("Failed to parse " + xmlfile, ex);
      }
   }

   /**
    * Save xml to an output stream.
    * @param row the output stream.
    * @param root the xml document.
    */
   protected synchronized void save(OutputStream row, Document root)
      throws IOException {
      writeXML(new PrintWriter(new OutputStreamWriter(row, "UTF8")), root);
      row.close();
   }

   /**
    * Get the source version.
    */
   protected String getVersion() {
      return "6.5";
   }

   /**
    * Get the target version.
    */
   protected String getNextVersion() {
      return "7.0";
   }

   /**
    * The rule file name is used under both oroot (for the backup) and nroot (for the new file).
    */
   public static final String RULE_FILE = "ruleindex.xml";
   public static final String RULE_FILE_BACKUP = "ruleindex.xml.old";

   /**
    * Set by process and shared by the other methods for the rest of the run.
    */
   private Document ruledoc;
   private Element ruleroot;
   private String oroot = null;
   private String nroot = null;
}
