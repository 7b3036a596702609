package fendato.sree.schedule;

import fendato.sree.RepletRepository;
import fendato.sree.RepletRequest;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.Mailer;
import fendato.sree.internal.SUtil;
import fendato.sree.security.Permission;
import fendato.sree.security.SRPrincipal;
import fendato.sree.security.SecurityEngine;
import fendato.sree.store.ArchiveRule;
import fendato.sree.store.ReportDataDescriptor;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The schedule action that generates a replet and delivers its report: mailed
 * to a list of addresses, printed, saved to files (PDF, CSV or any export
 * format), saved in the archive, with a notification mail when it is done.
 * An address in the mail and notification lists may also be a user or group
 * name, whose mail addresses the security provider gives.
 */
public class RepletAction implements RepletSupport, ArchiveSupport, EmailSupport,
   XMLSerializable, Cloneable
{
   /**
    * Constructor.
    */
   public RepletAction() {
   }

   /**
    * Create an action that generates a replet with a request.
    * @param replet the replet name.
    * @param request the request, or null for an empty create request.
    */
   public RepletAction(String replet, RepletRequest request) {
      this.replet = replet;
      setRepletRequest(request);
   }

   /**
    * Get the replet name.
    */
   @Override
   public String getRepletName() {
      return replet;
   }

   /**
    * Set the replet name.
    */
   @Override
   public void setRepletName(String replet) {
      this.replet = replet;
   }

   /**
    * Get the request the replet is generated with.
    */
   public RepletRequest getRepletRequest() {
      return request;
   }

   /**
    * Set the request the replet is generated with.
    */
   public void setRepletRequest(RepletRequest request) {
      this.request = request == null ? new RepletRequest("create") : request;
   }

   /**
    * Set if the data cache is cleared before the replet runs.
    */
   public void clearCache(boolean clear) {
      this.clearCache = clear;
   }

   /**
    * Get the locale the report is generated in.
    */
   public String getLocale() {
      return locale;
   }

   /**
    * Set the locale the report is generated in.
    */
   public void setLocale(String locale) {
      this.locale = locale;
   }

   /**
    * Set if the XML of this action holds its values encoded (as the
    * administration pages send them).
    */
   public void setEncoding(boolean encoding) {
      this.encoding = encoding;
   }

   // ----------------------------------------------------------- mail

   /**
    * Mail the generated report.
    * @param emails the recipients, separated by commas.
    * @param from the sender.
    * @param format the attachment format (a file type such as pdf or a
    * format number).
    * @param message the mail text.
    */
   public void mailTo(String emails, String from, String format, String message) {
      mailTo(emails, from, format, compressFile, subject, message);
   }

   /**
    * Mail the generated report.
    * @param emails the recipients, separated by commas.
    * @param from the sender.
    * @param format the attachment format.
    * @param compress true to zip the attachment.
    * @param subject the mail subject.
    * @param message the mail text.
    */
   public void mailTo(String emails, String from, String format,
                      boolean compress, String subject, String message)
   {
      setEmails(emails);
      setFrom(from);
      setFileFormat(format);
      setCompressFile(compress);
      setSubject(subject);
      setMessage(message);
   }

   /**
    * Send a notification to the addresses when the action completes.
    */
   public void notify(String emails) {
      setNotifications(emails);
   }

   @Override
   public void setEmails(String emails) {
      this.emails = emails == null ? "" : emails;
   }

   @Override
   public String getEmails() {
      return emails;
   }

   @Override
   public void setNotifications(String emails) {
      this.notifications = emails == null ? "" : emails;
   }

   @Override
   public String getNotifications() {
      return notifications;
   }

   @Override
   public void setFrom(String from) {
      this.from = from;
   }

   @Override
   public String getFrom() {
      return from;
   }

   @Override
   public void setMessage(String text) {
      this.message = text;
   }

   @Override
   public String getMessage() {
      return message;
   }

   @Override
   public void setSubject(String subject) {
      this.subject = subject;
   }

   @Override
   public String getSubject() {
      return subject;
   }

   @Override
   public void setFileFormat(String format) {
      this.format = format;
   }

   @Override
   public String getFileFormat() {
      return format;
   }

   @Override
   public void setCompressFile(boolean compress) {
      this.compressFile = compress;
   }

   @Override
   public boolean isCompressFile() {
      return compressFile;
   }

   // ----------------------------------------------------------- print and files

   /**
    * Set the printers the report is printed on.
    */
   public void setPrinters(String[] printers) {
      this.printers = printers == null ? new String[0] : printers;
   }

   /**
    * Get the printers the report is printed on.
    */
   public String[] getPrinters() {
      return printers;
   }

   /**
    * Save the report as PDF in a file.
    * @param file the file path, or null to save none.
    */
   public void savePDF(String file) {
      this.pdf = empty(file) ? null : file;
   }

   /**
    * Get the PDF file path.
    */
   public String getPDF() {
      return pdf;
   }

   /**
    * Save the report as CSV in a file.
    * @param file the file path, or null to save none.
    */
   public void saveCSV(String file) {
      this.csv = empty(file) ? null : file;
   }

   /**
    * Get the CSV file path.
    */
   public String getCSV() {
      return csv;
   }

   /**
    * Save the report exported in a format in a file.
    * @param format the export format number.
    * @param path the file path, or null to save none in the format.
    */
   public void setFilePath(int format, String path) {
      if(empty(path)) {
         files.remove(Integer.valueOf(format));
      }
      else {
         files.put(Integer.valueOf(format), path);
      }
   }

   // ----------------------------------------------------------- archive

   /**
    * Save the report in the archive.
    * @param path the archive path, without the file extension; null to
    * archive none.
    * @param format the archive format.
    * @param perm the permission of the archived report.
    * @param rule the archive rule.
    * @param comment the comment of the archived report.
    */
   public void saveInArchive(String path, int format, Permission perm,
                             ArchiveRule rule, String comment)
   {
      this.archivePath = empty(path) ? null : path;
      this.archiveFormat = format;
      this.archivePermission = perm;
      this.archiveRule = rule;
      this.archiveComment = comment;
   }

   @Override
   public String getArchivePath() {
      return archivePath;
   }

   @Override
   public void setArchivePath(String path) {
      this.archivePath = path;
   }

   @Override
   public int getArchiveFormat() {
      return archiveFormat;
   }

   @Override
   public void setArchiveFormat(int format) {
      this.archiveFormat = format;
   }

   @Override
   public Permission getArchivePermission() {
      return archivePermission;
   }

   @Override
   public void setArchivePermission(Permission perm) {
      this.archivePermission = perm;
   }

   @Override
   public ArchiveRule getArchiveRule() {
      return archiveRule;
   }

   @Override
   public void setArchiveRule(ArchiveRule rule) {
      this.archiveRule = rule;
   }

   @Override
   public String getArchiveComment() {
      return archiveComment;
   }

   @Override
   public void setArchiveComment(String comment) {
      this.archiveComment = comment;
   }

   // ----------------------------------------------------------- run

   /**
    * Generate the replet as the owner and deliver its report.
    * @param principal the owner of the task.
    */
   @Override
   public void run(Principal principal) throws Throwable {
      if(locale != null && locale.length() > 0 && principal instanceof SRPrincipal) {
         ((SRPrincipal) principal).setProperty("locale", locale);
      }

      RepletRepository engine = SUtil.getRepletRepository();
      Object rep = engine.createReplet(replet, principal, 2002);
      Throwable err = null;

      try {
         if(clearCache) {
            engine.resetReplet(rep);
         }

         engine.disableParameterSheet(rep);
         engine.generateReplet(rep, (RepletRequest) request.clone());

         if(archivePath != null) {
            engine.saveInArchive(rep, getArchiveFile(), archiveFormat,
                                 archivePermission, archiveRule, archiveComment);
         }

         if(pdf != null) {
            export(engine, rep, getFormat("pdf"), pdf);
         }

         if(csv != null) {
            export(engine, rep, getFormat("csv"), csv);
         }

         Enumeration keys = files.keys();

         while(keys.hasMoreElements()) {
            Integer fmt = (Integer) keys.nextElement();
            export(engine, rep, fmt.intValue(), (String) files.get(fmt));
         }

         for(int i = 0; i < printers.length; i++) {
            engine.print(rep, printers[i], null);
         }

         String to = getAddresses(emails);

         if(to.length() > 0) {
            String subj = empty(subject) ? replet : subject;
            engine.mailTo(rep, to, null, null, from, subj,
                          message == null ? "" : message,
                          empty(format) ? "pdf" : format, compressFile);
         }
      }
      catch(Throwable ex) {
         err = ex;
      }
      finally {
         engine.destroy(rep, 2000);
      }

      sendNotification(err);

      if(err != null) {
         throw err;
      }
   }

   /**
    * The archive path with the file type of the archive format.
    */
   private String getArchiveFile() {
      try {
         return archivePath + "." + ReportDataDescriptor.getFileType(archiveFormat);
      }
      catch(Exception ex) {
         return archivePath;
      }
   }

   /**
    * Get the format number of a file type.
    */
   private static int getFormat(String type) {
      ReportDataDescriptor desc = ReportDataDescriptor.getDescriptor(type);

      if(desc == null) {
         throw new RuntimeException("Unsupported format: " + type);
      }

      return desc.format;
   }

   /**
    * Export the report in a format to a file.
    */
   private static void export(RepletRepository engine, Object rep, int fmt,
                              String file) throws Exception
   {
      Object rid = engine.export(rep, fmt);
      OutputStream out = new FileOutputStream(file);

      try {
         byte[] buf;

         while((buf = engine.nextBlock(rid)) != null) {
            out.write(buf);
         }
      }
      finally {
         out.close();
      }
   }

   /**
    * Mail the notification of the run, if any address is set.
    */
   private void sendNotification(Throwable err) {
      String to = getAddresses(notifications);

      if(to.length() == 0) {
         return;
      }

      String msg = err == null ?
         "Report " + replet + " has been generated." :
         "Report " + replet + " failed: " + err;

      try {
         new Mailer().send(to, from, "Schedule task notification: " + replet, msg, null);
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
      }
   }

   /**
    * Get the mail addresses of a list of addresses, user and group names.
    */
   static String getAddresses(String list) {
      String[] items = Tool.split(list, ",", true);
      Vector addrs = new Vector();

      for(int i = 0; i < items.length; i++) {
         if(items[i].length() == 0) {
            continue;
         }

         if(items[i].indexOf('@') >= 0) {
            addrs.add(items[i]);
            continue;
         }

         try {
            SecurityEngine security = SecurityEngine.getSecurity();
            String[] users = security.getUsers(items[i]);

            if(users == null || users.length == 0) {
               users = new String[] {items[i]};
            }

            for(int j = 0; j < users.length; j++) {
               String[] mails = security.getEmails(users[j]);

               for(int k = 0; mails != null && k < mails.length; k++) {
                  addrs.add(mails[k]);
               }
            }
         }
         catch(Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);
         }
      }

      return Tool.arrayToString(addrs);
   }

   private static boolean empty(String str) {
      return str == null || str.trim().length() == 0;
   }

   // ----------------------------------------------------------- xml

   /**
    * Write the action as an Action element of type Replet.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<Action type=\"Replet\" replet=\"" + enc(replet) +
                     "\" clearCache=\"" + clearCache + "\">");

      if(request != null) {
         request.writeXML(writer);
      }

      for(int i = 0; i < printers.length; i++) {
         writer.println("<Printer name=\"" + enc(printers[i]) + "\"/>");
      }

      if(emails.length() > 0) {
         writer.println("<MailTo email=\"" + enc(emails) + "\" from=\"" + enc(from) +
                        "\" format=\"" + enc(format) + "\" subject=\"" + enc(subject) +
                        "\" compress=\"" + compressFile + "\" message=\"" +
                        enc(Tool.replaceAll(message, "\n", "++n")) + "\"/>");
      }

      if(notifications.length() > 0) {
         writer.println("<Notify email=\"" + enc(notifications) + "\"/>");
      }

      if(pdf != null) {
         writer.println("<PDF file=\"" + enc(pdf) + "\"/>");
      }

      if(csv != null) {
         writer.println("<CSV file=\"" + enc(csv) + "\"/>");
      }

      Enumeration keys = files.keys();

      while(keys.hasMoreElements()) {
         Object key = keys.nextElement();
         writer.println("<File format=\"" + key + "\" path=\"" +
                        enc((String) files.get(key)) + "\"/>");
      }

      if(locale != null && locale.length() > 0) {
         writer.println("<locale value=\"" + enc(locale) + "\"/>");
      }

      if(archivePath != null) {
         writer.println("<Archive path=\"" + enc(archivePath) + "\" format=\"" +
                        archiveFormat + "\" comment=\"" +
                        enc(Tool.replaceAll(archiveComment, "\n", "++n")) + "\">");

         if(archivePermission != null) {
            archivePermission.writeXML(writer);
         }

         if(archiveRule != null) {
            archiveRule.writeXML(writer);
         }

         writer.println("</Archive>");
      }

      writer.println("</Action>");
   }

   /**
    * Read the action from an Action element.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      replet = dec(Tool.getAttribute(elem, "replet"));
      clearCache = "true".equals(Tool.getAttribute(elem, "clearCache"));
      Element node = Tool.getChildNodeByTagName(elem, "Request");
      request = new RepletRequest("create");

      if(node != null) {
         request.parseXML(node);
      }

      NodeList list = Tool.getChildNodesByTagName(elem, "Printer");
      printers = new String[list.getLength()];

      for(int i = 0; i < printers.length; i++) {
         printers[i] = dec(Tool.getAttribute((Element) list.item(i), "name"));
      }

      if((node = Tool.getChildNodeByTagName(elem, "MailTo")) != null) {
         mailTo(dec(Tool.getAttribute(node, "email")),
                dec(Tool.getAttribute(node, "from")),
                dec(Tool.getAttribute(node, "format")),
                "true".equals(Tool.getAttribute(node, "compress")),
                dec(Tool.getAttribute(node, "subject")),
                Tool.replaceAll(dec(Tool.getAttribute(node, "message")), "++n", "\n"));
      }

      if((node = Tool.getChildNodeByTagName(elem, "Notify")) != null) {
         notify(dec(Tool.getAttribute(node, "email")));
      }

      if((node = Tool.getChildNodeByTagName(elem, "PDF")) != null) {
         savePDF(dec(Tool.getAttribute(node, "file")));
      }

      if((node = Tool.getChildNodeByTagName(elem, "CSV")) != null) {
         saveCSV(dec(Tool.getAttribute(node, "file")));
      }

      list = Tool.getChildNodesByTagName(elem, "File");

      for(int i = 0; i < list.getLength(); i++) {
         Element fnode = (Element) list.item(i);
         setFilePath(Integer.parseInt(Tool.getAttribute(fnode, "format")),
                     dec(Tool.getAttribute(fnode, "path")));
      }

      if((node = Tool.getChildNodeByTagName(elem, "locale")) != null) {
         locale = dec(Tool.getAttribute(node, "value"));
      }

      if((node = Tool.getChildNodeByTagName(elem, "Archive")) != null) {
         String fmt = Tool.getAttribute(node, "format");
         Permission perm = null;
         Element pnode = Tool.getChildNodeByTagName(node, "permission");

         if(pnode != null) {
            perm = new Permission();
            perm.parseXML(pnode);
         }

         saveInArchive(dec(Tool.getAttribute(node, "path")),
                       fmt == null ? 1001 : Integer.parseInt(fmt), perm,
                       ArchiveRule.createArchiveRule(
                          Tool.getChildNodeByTagName(node, "archiveRule")),
                       Tool.replaceAll(dec(Tool.getAttribute(node, "comment")), "++n", "\n"));
      }
   }

   /**
    * Escape (and encode, if asked) a value written in an attribute.
    */
   private String enc(String str) {
      if(str == null) {
         return "";
      }

      return Tool.escape(encoding ? Tool.byteEncode(str) : str);
   }

   /**
    * Decode a value read from an attribute, if encoded.
    */
   private String dec(String str) {
      return encoding && str != null ? Tool.byteDecode(str) : str;
   }

   /**
    * Copy this action.
    */
   @Override
   public Object clone() {
      try {
         RepletAction action = (RepletAction) super.clone();
         action.request = (RepletRequest) request.clone();
         action.files = (Hashtable) files.clone();
         return action;
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         return null;
      }
   }

   /**
    * Check if two actions do the same.
    */
   @Override
   public boolean equals(Object obj) {
      if(!(obj instanceof RepletAction)) {
         return false;
      }

      java.io.StringWriter s1 = new java.io.StringWriter();
      java.io.StringWriter s2 = new java.io.StringWriter();
      writeXML(new PrintWriter(s1));
      ((RepletAction) obj).writeXML(new PrintWriter(s2));
      return s1.toString().equals(s2.toString());
   }

   @Override
   public int hashCode() {
      return replet == null ? 0 : replet.hashCode();
   }

   @Override
   public String toString() {
      return "RepletAction: " + replet;
   }

   private String replet;
   private RepletRequest request = new RepletRequest("create");
   private boolean clearCache = false;
   private String locale;
   private String emails = "";
   private String notifications = "";
   private String from;
   private String subject;
   private String message;
   private String format;
   private boolean compressFile = false;
   private String[] printers = new String[0];
   private String pdf;
   private String csv;
   private Hashtable files = new Hashtable(); // format -> path
   private String archivePath;
   private int archiveFormat = 1001;
   private Permission archivePermission;
   private ArchiveRule archiveRule;
   private String archiveComment;
   private transient boolean encoding = false;
}
