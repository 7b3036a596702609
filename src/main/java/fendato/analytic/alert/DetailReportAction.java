package fendato.analytic.alert;

import fendato.sree.RepletRequest;
import fendato.sree.SreeLog;
import fendato.sree.schedule.RepletAction;
import fendato.sree.security.Permission;
import fendato.sree.store.AgeArchiveRule;
import fendato.sree.store.ArchiveRule;
import fendato.sree.store.DateArchiveRule;
import fendato.sree.store.VersionArchiveRule;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.Date;
import java.util.Enumeration;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * DetailReportAction, a TargetAction that save detail report
 * in external archive or store local.
 *
 */
public class DetailReportAction extends AbstractEmailTargetAction {
   /**
    * Check if send email message.
    * @return true if send email message, false otherwise.
    */
   public boolean isSendEmail() {
      return sendEmail;
   }

   /**
    * Set whether to send email message.
    * @param sendEmail true to send email message, false otherwise.
    */
   public void setSendEmail(boolean sendEmail) {
      this.sendEmail = sendEmail;
   }

   /**
    * Get the format of email message.
    * @return the format of email message.
    */
   public String getEmailFormat() {
      return emailFormat;
   }

   /**
    * Set the format of email message.
    * @param emailFormat the format of email message.
    */
   public void setEmailFormat(String emailFormat) {
      this.emailFormat = emailFormat;
   }

   /**
    * If compress email report.
    * @return true if compress email report, false otherwise.
    */
   public boolean isEmailCompress() {
      return emailCompress;
   }

   /**
    * Set compress email report or not.
    * @param emailCompress true to compress email report,
    * false otherwise.
    */
   public void setEmailCompress(boolean emailCompress) {
      this.emailCompress = emailCompress;
   }

   /**
    * Get the subject of email message.
    * @return the subject of email message.
    */
   public String getEmailSubject() {
      return emailSubject;
   }

   /**
    * Set the subject of email message.
    * @param emailSubject the subject of email message.
    */
   public void setEmailSubject(String emailSubject) {
      this.emailSubject = emailSubject;
   }

   /**
    * Get the content of email message.
    * @return the content of email message.
    */
   public String getEmailMessage() {
      return emailMessage;
   }

   /**
    * Set the content of email message.
    * @param emailMessage the content of email message.
    */
   public void setEmailMessage(String emailMessage) {
      this.emailMessage = emailMessage;
   }

   /**
    * Check if save in archive.
    * @return true if need to save in archive, false otherwise.
    */
   public boolean isSaveInArchive() {
      return saveInArchive;
   }

   /**
    * Set whether save in archive.
    * @param saveInArchive true to save in archive, false otherwise.
    */
   public void setSaveInArchive(boolean saveInArchive) {
      this.saveInArchive = saveInArchive;
   }

   /**
    * Get the archive path.
    * @return the archive path.
    */
   public String getArchivePath() {
      return archivePath;
   }

   /**
    * Set the archive path.
    * @param archivePath the archive path.
    */
   public void setArchivePath(String archivePath) {
      this.archivePath = archivePath;
   }

   /**
    * Get the format of the archived detail report.
    * @return the format of the archived detail report.
    */
   public int getArchiveFormat() {
      return archiveFormat;
   }

   /**
    * Set the format of the archived detail report.
    * @param archiveFormat the format of the archived detail report.
    */
   public void setArchiveFormat(int archiveFormat) {
      this.archiveFormat = archiveFormat;
   }

   /**
    * Metohd used to support view the permission.
    * @hidden
    */
   public String getArchivePermission() {
      // Produces the string that setArchivePermission reads back: nine comma-joined lists
      // separated by ';', ordered as read users, read roles, read groups, write users, write
      // roles, write groups, delete users, delete roles, delete groups. For example, read users a
      // and b plus delete group g give "a,b;;;;;;;;g". A null permission gives "".
      StringBuffer buffer = new StringBuffer();

      // Null lists become empty fields, so a permission with nothing set still gives ";;;;;;;;".
      // The setter turns that into an empty Permission, not null.
      if(archivePermission != null) {
         String[] users = archivePermission.getReadUsers();

         for(int i=0; users!=null && i<users.length; i++) {
            if(i > 0) {
               buffer.append(",");
            }

            buffer.append(users[i]);
         }

         buffer.append(";");
         String[] roles = archivePermission.getReadRoles();

         for(int i=0; roles!=null && i<roles.length; i++) {
            if(i > 0) {
               buffer.append(",");
            }

            buffer.append(roles[i]);
         }

         buffer.append(";");
         String[] groups = archivePermission.getReadGroups();

         for(int i=0; groups!=null && i<groups.length; i++) {
            if(i > 0) {
               buffer.append(",");
            }

            buffer.append(groups[i]);
         }

         buffer.append(";");
         String[] wusers = archivePermission.getWriteUsers();

         for(int i=0; wusers!=null && i<wusers.length; i++) {
            if(i > 0) {
               buffer.append(",");
            }

            buffer.append(wusers[i]);
         }

         buffer.append(";");
         String[] wroles = archivePermission.getWriteRoles();

         for(int i=0; wroles!=null && i<wroles.length; i++) {
            if(i > 0) {
               buffer.append(",");
            }

            buffer.append(wroles[i]);
         }

         buffer.append(";");
         String[] wgroups = archivePermission.getWriteGroups();

         for(int i=0; wgroups!=null && i<wgroups.length; i++) {
            if(i > 0) {
               buffer.append(",");
            }

            buffer.append(wgroups[i]);
         }

         buffer.append(";");
         String[] dusers = archivePermission.getDeleteUsers();

         for(int i=0; dusers!=null && i<dusers.length; i++) {
            if(i > 0) {
               buffer.append(",");
            }

            buffer.append(dusers[i]);
         }

         buffer.append(";");
         String[] droles = archivePermission.getDeleteRoles();

         for(int i=0; droles!=null && i<droles.length; i++) {
            if(i > 0) {
               buffer.append(",");
            }

            buffer.append(droles[i]);
         }

         buffer.append(";");
         String[] dgroups = archivePermission.getDeleteGroups();

         for(int i=0; dgroups!=null && i<dgroups.length; i++) {
            if(i > 0) {
               buffer.append(",");
            }

            buffer.append(dgroups[i]);
         }
      }

      return buffer.toString();
   }

   /**
    * Metohd used to support set the permission.
    * @hidden
    */
   public void setArchivePermission(String value) {
      // Cleared first so that null or "" leaves no permission rather than the previous one.
      archivePermission = null;

      if(value != null && value.length() > 0) {
         // The limit of -1 keeps trailing empty fields, so "a,b;;;;;;;;" still yields nine entries
         // with plist[1] to plist[8] empty. With limit 0 those trailing fields would be dropped.
         // Fewer than nine fields throws ArrayIndexOutOfBoundsException.
         String[] plist = value.split(";", -1);

         archivePermission = new Permission();

         // The length check matters because "".split(",") returns one empty string. Without it, an
         // empty field would set a list holding "" instead of leaving the list unset.
         if(plist[0].length() > 0) {
            archivePermission.setReadUsers(plist[0].split(",", 0));
         }

         if(plist[1].length() > 0) {
            archivePermission.setReadRoles(plist[1].split(",", 0));
         }

         if(plist[2].length() > 0) {
            archivePermission.setReadGroups(plist[2].split(",", 0));
         }

         if(plist[3].length() > 0) {
            archivePermission.setWriteUsers(plist[3].split(",", 0));
         }

         if(plist[4].length() > 0) {
            archivePermission.setWriteRoles(plist[4].split(",", 0));
         }

         if(plist[5].length() > 0) {
            archivePermission.setWriteGroups(plist[5].split(",", 0));
         }

         if(plist[6].length() > 0) {
            archivePermission.setDeleteUsers(plist[6].split(",", 0));
         }

         if(plist[7].length() > 0) {
            archivePermission.setDeleteRoles(plist[7].split(",", 0));
         }

         if(plist[8].length() > 0) {
            archivePermission.setDeleteGroups(plist[8].split(",", 0));
         }
      }
   }

   /**
    * Metohd used to support view the archive rule.
    * @hidden
    */
   public String getArchiveRule() {
      // Encodes the rule for setArchiveRule as "D:<millis>", "A:<years>,<months>,<days>",
      // "V:<versions>" or "norule". For example, an age of 1 year, 0 months and 15 days gives
      // "A:1,0,15".
      StringBuffer buffer = new StringBuffer();

      if(archiveRule instanceof DateArchiveRule) {
         buffer.append("D:");
         buffer.append(((DateArchiveRule) archiveRule).getDate().getTime());
      }
      else if(archiveRule instanceof AgeArchiveRule) {
         buffer.append("A:");
         buffer.append(((AgeArchiveRule) archiveRule).getYears());
         buffer.append(",");
         buffer.append(((AgeArchiveRule) archiveRule).getMonths());
         buffer.append(",");
         buffer.append(((AgeArchiveRule) archiveRule).getDays());
      }
      else if(archiveRule instanceof VersionArchiveRule) {
         buffer.append("V:");
         buffer.append(((VersionArchiveRule) archiveRule).getVersions());
      }
      else {
         buffer.append("norule");
      }

      return buffer.toString();
   }

   /**
    * Metohd used to support set archive rule.
    * @hidden
    */
   public void setArchiveRule(String value) {
      archiveRule = null;

      // Only the first character is tested. substring(2) skips it and the separator without
      // checking it. "norule" passes the length test but matches no branch, so the rule stays
      // null. An unknown leading letter also leaves the rule null.
      if(value != null && value.length() > 2) {
         if(value.charAt(0) == 'D') {
            // The digits are milliseconds since the epoch, as written by Date.getTime().
            // Non-numeric text throws NumberFormatException.
            archiveRule = new DateArchiveRule(new Date(
               Long.parseLong(value.substring(2))));
         }
         else if(value.charAt(0) == 'A') {
            // Needs three comma-separated integers. Fewer throws ArrayIndexOutOfBoundsException,
            // and extra ones are ignored.
            String[] ruleVals = value.substring(2).split(",", 0);

            archiveRule = new AgeArchiveRule(Integer.parseInt(ruleVals[0]),
               Integer.parseInt(ruleVals[1]), Integer.parseInt(ruleVals[2]));
         }
         else if(value.charAt(0) == 'V') {
            archiveRule = new VersionArchiveRule(
               Integer.parseInt(value.substring(2)));
         }
      }
   }

   /**
    * Get the comment of the archived detail report.
    * @return the comment of the archived detail report.
    */
   public String getArchiveComment() {
      return archiveComment;
   }

   /**
    * Set the comment of the archived detail report.
    * @param archiveComment the comment of the archived detail report.
    */
   public void setArchiveComment(String archiveComment) {
      this.archiveComment = archiveComment;
   }

   /**
    * Check if save to printers.
    * @return true if save to printers, false otherwise.
    */
   public boolean isSendToPrinters() {
      return sendToPrinters;
   }

   /**
    * Set whether save to printers.
    * @param sendToPrinters true to save to printers, false otherwise.
    */
   public void setSendToPrinters(boolean sendToPrinters) {
      this.sendToPrinters = sendToPrinters;
   }

   /**
    * Get the printers as a comma separated string.
    * @hidden
    */
   public String getPrinters() {
      // Returns "" whenever sendToPrinters is false, even if printers are stored, so the list is
      // not shown for a disabled destination.
      StringBuffer buffer = new StringBuffer();

      if(sendToPrinters) {
         for(int i=0; printers!=null && i<printers.length; i++) {
            if(buffer.length() > 0) {
               buffer.append(',');
            }

            buffer.append(printers[i]);
         }
      }

      return buffer.toString();
   }

   /**
    * Set the printers from a comma separated string.
    * @hidden
    */
   public void setPrinters(String printers) {
      // Null both clears the list and turns printing off, so the flag never stays on with no list
      // from this path.
      if(printers == null) {
         this.sendToPrinters = false;
         this.printers = null;
      }
      else {
         // The flag is left unchanged: giving a list does not turn sendToPrinters on. Limit 0
         // drops trailing empties, so "p1,p2," gives two names, while "" gives one empty name. A
         // name containing ',' cannot round-trip.
         this.printers = printers.split(",", 0);
      }
   }

   /**
    * Check if save in a local file.
    * @return true if save in a local file, false otherwise.
    */
   public boolean isSaveToFile() {
      return saveToFile;
   }

   /**
    * Set whether save in a local file.
    * @param saveToFile true to save in a local file, false otherwise.
    */
   public void setSaveToFile(boolean saveToFile) {
      this.saveToFile = saveToFile;
   }

   /**
    * Get the file paths as a comma separated string.
    * @hidden
    */
   public String getFilePaths() {
      // Returns "" whenever saveToFile is false. Entries pair by index with getFileFormats().
      StringBuffer buffer = new StringBuffer();

      if(saveToFile) {
         for(int i=0; i<filePaths.length; i++) {
            if(buffer.length() > 0) {
               buffer.append(',');
            }

            buffer.append(filePaths[i]);
         }
      }

      return buffer.toString();
   }

   /**
    * Set the file paths from a comma separated string.
    * @hidden
    */
   public void setFilePaths(String filePaths) {
      if(filePaths == null) {
         this.filePaths = null;
         this.saveToFile = false;
      }
      else {
         // As with printers, the flag is not set here, and trailing empty entries are dropped.
         this.filePaths = filePaths.split(",", 0);
      }
   }

   /**
    * Get the file formats as a comma separated string.
    * @hidden
    */
   public String getFileFormats() {
      StringBuffer buffer = new StringBuffer();

      if(saveToFile) {
         for(int i=0; i<fileFormats.length; i++) {
            if(buffer.length() > 0) {
               buffer.append(',');
            }

            buffer.append(fileFormats[i]);
         }
      }

      return buffer.toString();
   }

   /**
    * Set the file formats from a comma separated string.
    * @hidden
    */
   public void setFileFormats(String formats) {
      if(formats == null) {
         this.fileFormats = null;
         this.saveToFile = false;
      }
      else {
         // Each entry must be an integer. fileFormats is replaced before parsing, so a bad entry
         // throws NumberFormatException and leaves a partly filled array whose unparsed slots are
         // 0.
         String[] fs = formats.split(",", 0);

         fileFormats = new int[fs.length];

         for(int i=0; i<fileFormats.length; i++) {
            fileFormats[i] = Integer.parseInt(fs[i]);
         }
      }
   }

   /**
    * Get a readable name of this action.
    *
    * @return the readable name of this action, where each individual
    *         word begins with a capital letter.
    */
   public String getDisplayName() {
      return Catalog.getCatalog().getString("Detail Report");
   }

   /**
    * Return a short description of this TargetAction. The short description
    * is used for displaying a short descriptive message in the editor pane.
    *
    * @return the short description of this TargetAction
    */
   public String getDescription() {
      return Catalog.getCatalog().getString("targetaction.detailreport");
   }

   /**
    * Returns the shared descriptor set for the editable properties, or null if building it failed.
    */
   public BeanInfo getBeanInfo() {
      // The static beanInfo is shared by every instance. It is built under a class-level lock so
      // that concurrent first calls do not build it twice.
      synchronized(EmailAction.class) {
         try {
            // Built only once. If a PropertyDescriptor cannot be created, the exception is logged,
            // beanInfo stays null, and the next call tries again.
            if(beanInfo == null) {
               final Catalog catalog = Catalog.getCatalog();
               PropertyDescriptor[] props = {
                  new PropertyDescriptor("sendEmail", DetailReportAction.class),
                  new PropertyDescriptor("emailFormat", DetailReportAction.class),
                  new PropertyDescriptor("emailCompress", DetailReportAction.class),
                  new PropertyDescriptor("emailSubject", DetailReportAction.class),
                  new PropertyDescriptor("emailMessage", DetailReportAction.class),
                  new PropertyDescriptor("saveInArchive", DetailReportAction.class),
                  new PropertyDescriptor("archivePath", DetailReportAction.class),
                  new PropertyDescriptor("archiveFormat", DetailReportAction.class),
                  new PropertyDescriptor("archivePermission", DetailReportAction.class),
                  new PropertyDescriptor("archiveRule", DetailReportAction.class),
                  new PropertyDescriptor("archiveComment", DetailReportAction.class),
                  new PropertyDescriptor("sendToPrinters", DetailReportAction.class),
                  new PropertyDescriptor("printers", DetailReportAction.class),
                  new PropertyDescriptor("saveToFile", DetailReportAction.class),
                  new PropertyDescriptor("filePaths", DetailReportAction.class),
                  new PropertyDescriptor("fileFormats", DetailReportAction.class),
               };

               props[0].setDisplayName(catalog.getString("Send Email"));
               props[0].setShortDescription(catalog.getString("targetaction.detailreport.sendEmail"));
               props[0].setExpert(false);

               props[1].setDisplayName(catalog.getString("Email Report Format"));
               props[1].setShortDescription(catalog.getString("targetaction.detailreport.emailFormat"));
               props[1].setExpert(false);

               props[2].setDisplayName(catalog.getString("Email Report Compressed"));
               props[2].setShortDescription(catalog.getString("targetaction.detailreport.emailCompress"));
               props[2].setExpert(false);

               props[3].setDisplayName(catalog.getString("Subject"));
               props[3].setShortDescription(catalog.getString("targetaction.detailreport.emailSubject"));
               props[3].setExpert(false);

               props[4].setDisplayName(catalog.getString("Message"));
               props[4].setShortDescription(catalog.getString("targetaction.detailreport.emailMessage"));
               props[4].setExpert(false);

               props[5].setDisplayName(catalog.getString("Save in Archive"));
               props[5].setShortDescription(catalog.getString("targetaction.detailreport.saveInArchive"));
               props[5].setExpert(false);

               props[6].setDisplayName(catalog.getString("Archive Path"));
               props[6].setShortDescription(catalog.getString("targetaction.detailreport.archivePath"));
               props[6].setExpert(false);

               props[7].setDisplayName(catalog.getString("Archive Format"));
               props[7].setShortDescription(catalog.getString("targetaction.detailreport.archiveFormat"));
               props[7].setExpert(false);

               props[8].setDisplayName(catalog.getString("Archive Permission"));
               props[8].setShortDescription(catalog.getString("targetaction.detailreport.archivePermission"));
               props[8].setExpert(false);

               props[9].setDisplayName(catalog.getString("Archive Rule"));
               props[9].setShortDescription(catalog.getString("targetaction.detailreport.archiveRule"));
               props[9].setExpert(false);

               props[10].setDisplayName(catalog.getString("Archive Comment"));
               props[10].setShortDescription(catalog.getString("targetaction.detailreport.archiveComment"));
               props[10].setExpert(false);

               props[11].setDisplayName(catalog.getString("Print Report"));
               props[11].setShortDescription(catalog.getString("targetaction.detailreport.printReport"));
               props[11].setExpert(false);

               props[12].setDisplayName(catalog.getString("Printers"));
               props[12].setShortDescription(catalog.getString("targetaction.detailreport.printers"));
               props[12].setExpert(false);

               props[13].setDisplayName(catalog.getString("Save to File"));
               props[13].setShortDescription(catalog.getString("targetaction.detailreport.saveToFile"));
               props[13].setExpert(false);

               props[14].setDisplayName(catalog.getString("File Paths"));
               props[14].setShortDescription(catalog.getString("targetaction.detailreport.filePaths"));
               props[14].setExpert(false);

               props[15].setDisplayName(catalog.getString("File Formats"));
               props[15].setShortDescription(catalog.getString("targetaction.detailreport.fileFormats"));
               props[15].setExpert(false);

               // Always returns the same props array, so a change made to a descriptor through it
               // is seen by every caller.
               beanInfo = new SimpleBeanInfo() {
                  @Override
                  public PropertyDescriptor[] getPropertyDescriptors() {
                     return props;
                  }
               };
            }
         }
         catch(Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);
         }
      }

      return beanInfo;
   }

   /**
    * :inheritDoc.
    * @throws Throwable if the report archiving failed.
    */
   public void execute(Target target, Principal principal) throws Throwable {
      Metric metric = target.getMetric();
      String detailReport = metric.getDetailReport();
      RepletRequest request = new RepletRequest("create");
      Enumeration params = metric.getDetailParameters();

      // Each detail parameter value is resolved against the triggering target before the report is
      // created.
      while(params.hasMoreElements()) {
         DetailParameter dparam = (DetailParameter) params.nextElement();
         request.setParameter(dparam.getName(), dparam.getValue(target));
      }

      // run the report action to generate attachment
      RepletAction ra = new RepletAction(detailReport, request);

      // attach report in email
      if(sendEmail) {
         // With no recipients the email is only logged and skipped. The other enabled destinations
         // still run.
         String recipients = getRecipients(target);

         if(recipients != null) {
            String sender = getSender(target);
            // Subject and message both pass through formatContent with this target before sending.
            String subject = formatContent(target, emailSubject);
            String message = formatContent(target, emailMessage);

            ra.mailTo(recipients, sender, emailFormat, emailCompress,
               subject, message);
         }
         else {
            SreeLog.print("No valid recipients of detail report message (" +
                          target.getName() + "). Will not be sent.", SreeLog.WARNING);
         }
      }

      // This only registers the archive destination on ra. Nothing is generated until run is
      // called.
      if(saveInArchive) {
         ra.saveInArchive(archivePath, archiveFormat, archivePermission,
                          archiveRule, archiveComment);
      }

      if(sendToPrinters) {
         ra.setPrinters(printers);
      }

      if(saveToFile) {
         // A path and the format at the same index form one output. The loop stops at the shorter
         // array, so unmatched paths or formats are ignored.
         for(int i=0; i<filePaths.length && i<fileFormats.length; i++) {
            ra.setFilePath(fileFormats[i], filePaths[i]);
         }
      }

      // all configured destinations are handled by a single run
      ra.run(principal);
   }

   /**
    * No metadata is written or parsed. All settings persist through the reference methods below.
    */
   @Override
   protected void writeMetaDataAttributes(PrintWriter writer) {
   }

   @Override
   protected void writeMetaDataContent(PrintWriter writer) {
   }

   @Override
   protected void parseMetaDataAttributes(Element node) throws Exception {
   }

   @Override
   protected void parseMetaDataContent(Element node) throws Exception {
   }

   @Override
   protected void writeReferenceAttributes(PrintWriter writer) {
      // Only the four destination flags are attributes. The other settings are written as child
      // content.
      writer.print(" sendEmail=\"");
      writer.print(sendEmail);
      writer.print("\" saveInArchive=\"");
      writer.print(saveInArchive);
      writer.print("\" sendToPrinters=\"");
      writer.print(sendToPrinters);
      writer.print("\" saveToFile=\"");
      writer.print(saveToFile);
      writer.print("\" ");
   }

   @Override
   protected void writeReferenceContent(PrintWriter writer) {
      // Child elements are written only for enabled destinations, so the settings of a disabled
      // destination are not persisted and are lost on reload.
      if(sendEmail) {
         writer.print("<emailFormat compress=\"" + emailCompress + "\"><![CDATA[");
         writer.print(emailFormat);
         writer.println("]]></emailFormat>");
         if(emailSubject != null) {
            writer.print("<emailSubject><![CDATA[");
            writer.print(emailSubject.replace("]]>", "]]]]><![CDATA[>"));
            writer.println("]]></emailSubject>");
         }

         // The message element is optional, like the subject, and is written only when set.
         if(emailMessage != null) {
            writer.print("<emailMessage><![CDATA[");
            writer.print(emailMessage.replace("]]>", "]]]]><![CDATA[>"));
            writer.println("]]></emailMessage>");
         }
      }

      if(saveInArchive) {
         writer.print("<archivePath archiveFormat=\"");
         writer.print(archiveFormat);
         writer.print("\"><![CDATA[");
         writer.print(archivePath);
         writer.println("]]></archivePath>");

         if(archivePermission != null) {
            archivePermission.writeXML(writer);
         }

         if(archiveRule != null) {
            archiveRule.writeXML(writer);
         }

         if(archiveComment != null) {
            writer.print("<archiveComment><![CDATA[");
            writer.print(archiveComment);
            writer.println("]]></archiveComment>");
         }
      }

      if(sendToPrinters) {
         for(int i=0; printers!=null && i<printers.length; i++) {
            writer.print("<printer><![CDATA[");
            writer.print(printers[i]);
            writer.println("]]></printer>");
         }
      }

      if(saveToFile) {
         for(int i=0; i<filePaths.length && i<fileFormats.length; i++) {
            writer.print("<filePath fileFormat=\"");
            writer.print(fileFormats[i]);
            writer.print("\"><![CDATA[");
            writer.print(filePaths[i]);
            writer.println("]]></filePath>");
         }
      }
   }

   @Override
   protected void parseReferenceAttributes(Element node) throws Exception {
      // Anything but the exact text "true", including a missing attribute, reads as false.
      sendEmail = "true".equals(Tool.getAttribute(node, "sendEmail"));
      saveInArchive = "true".equals(Tool.getAttribute(node, "saveInArchive"));
      sendToPrinters = "true".equals(Tool.getAttribute(node, "sendToPrinters"));
      saveToFile = "true".equals(Tool.getAttribute(node, "saveToFile"));
   }

   @Override
   protected void parseReferenceContent(Element node) throws Exception {
      // Reads children only for destinations whose flag is already true, so the flags must be
      // parsed first. Elements that are absent leave the current field values unchanged.
      Element child = null;

      if(sendEmail) {
         child = Tool.getChildNodeByTagName(node, "emailFormat");

         if(child != null) {
            emailFormat = Tool.getValue(child);
            emailCompress = "true".equals(Tool.getAttribute(child, "compress"));
         }

         child = Tool.getChildNodeByTagName(node, "emailSubject");

         if(child != null) {
            emailSubject = Tool.getValue(child);
         }

         child = Tool.getChildNodeByTagName(node, "emailMessage");

         if(child != null) {
            emailMessage = Tool.getValue(child);
         }
      }

      if(saveInArchive) {
         child = Tool.getChildNodeByTagName(node, "archivePath");

         if(child != null) {
            archivePath = Tool.getValue(child);
            String fval = Tool.getAttribute(child, "archiveFormat");

            // Without the attribute, the previous archiveFormat is kept.
            if(fval != null) {
               archiveFormat = Integer.parseInt(fval);
            }
         }

         child = Tool.getChildNodeByTagName(node, "permission");

         if(child != null) {
            archivePermission = new Permission();
            archivePermission.parseXML(child);
         }

         child = Tool.getChildNodeByTagName(node, "archiveRule");

         if(child != null) {
            archiveRule = ArchiveRule.createArchiveRule(child);
         }

         child = Tool.getChildNodeByTagName(node, "archiveComment");

         if(child != null) {
            archiveComment = Tool.getValue(child);
         }
      }

      if(sendToPrinters) {
         NodeList nodes = Tool.getChildNodesByTagName(node, "printer");
         // The list is replaced, not appended to. No printer elements give an empty array.
         printers = new String[nodes.getLength()];

         for(int i=0; i<nodes.getLength(); i++) {
            printers[i] = Tool.getValue((Element) nodes.item(i));
         }
      }

      if(saveToFile) {
         NodeList nodes = Tool.getChildNodesByTagName(node, "filePath");
         filePaths = new String[nodes.getLength()];
         fileFormats = new int[nodes.getLength()];

         for(int i=0; i<nodes.getLength(); i++) {
            child = (Element) nodes.item(i);
            filePaths[i] = Tool.getValue(child);
            // A filePath element without fileFormat makes parseInt receive null and throw
            // NumberFormatException.
            fileFormats[i] = Integer.parseInt(Tool.getAttribute(child, "fileFormat"));
         }
      }
   }

   /**
    * By default every destination is off. Lists stay null until set or parsed.
    */
   private boolean sendEmail = false;
   private String emailFormat = null;
   private String emailSubject = null;
   private String emailMessage = null;
   private boolean emailCompress = false;
   private boolean saveInArchive = false;
   private String archivePath = null;
   private int archiveFormat = 0;
   private Permission archivePermission = null;
   private ArchiveRule archiveRule = null;
   private String archiveComment = null;
   private boolean sendToPrinters = false;
   private String[] printers = null;
   private boolean saveToFile = false;
   private String[] filePaths = null;
   private int[] fileFormats = null;

   private static BeanInfo beanInfo = null;
}
