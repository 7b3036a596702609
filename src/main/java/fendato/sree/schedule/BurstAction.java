/*
 * Generates one replet per burst user, as that user, then archives and mails each copy. run builds
 * two parallel lists of names and addresses, either from the rows of the query or from the listed
 * users and the emails table. It then creates, generates, saves and mails one replet per entry,
 * and collects the names that fail. A failure is reported by a notification mail and then by a
 * thrown exception. writeXML and parseXML carry the fields through an Action element, where enc
 * and dec byte-encode values when the encoding flag is set.
 */
package fendato.sree.schedule;

import fendato.sree.RepletRepository;
import fendato.sree.RepletRequest;
import fendato.sree.SreeLog;
import fendato.sree.internal.Mailer;
import fendato.sree.internal.SUtil;
import fendato.sree.security.Permission;
import fendato.sree.store.ArchiveRule;
import fendato.uql.XFactory;
import fendato.uql.XNode;
import fendato.uql.XTableNode;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.security.Principal;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The schedule action that bursts a replet: the replet is generated once for
 * each burst user, as that user, and the user's report is mailed to the
 * user's address and saved in the archive under the archive path and the
 * user name. The burst users are a list of names with their addresses, or the
 * rows of a query (user name, mail address).
 */
public class BurstAction implements RepletSupport, ArchiveSupport,
   XMLSerializable, Cloneable
{
   /**
    * Constructor.
    */
   public BurstAction() {
   }

   @Override
   public String getRepletName() {
      return replet;
   }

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
      // A null request becomes a fresh "create" request, because run, writeXML and clone call
      // methods on the request without checking it.
      this.request = request == null ? new RepletRequest("create") : request;
   }

   /**
    * Get the query whose rows (user name, mail address) are the burst users,
    * or null if the users are listed.
    */
   public String getQuery() {
      return query;
   }

   /**
    * Set the query whose rows are the burst users.
    */
   public void setQuery(String query) {
      // An empty string is kept as null, so run falls back to the listed users whenever the query
      // is absent or blank.
      this.query = query == null || query.length() == 0 ? null : query;
   }

   /**
    * Get the listed burst users.
    */
   public String[] getBurstUsers() {
      return users;
   }

   /**
    * Set the listed burst users.
    */
   public void setBurstUsers(String[] users) {
      // A null array becomes an empty one, so the loops in run and writeXML can read its length.
      this.users = users == null ? new String[0] : users;
   }

   /**
    * Get the address a user's report is mailed to.
    */
   public String getBurstEmail(String user) {
      // Returns null when no address was set for the user; run then falls back to
      // RepletAction.getAddresses(user).
      return (String) emails.get(user);
   }

   /**
    * Set the address a user's report is mailed to; null to use the user's
    * address in the security provider.
    */
   public void setBurstEmail(String user, String email) {
      // A Hashtable rejects null values, so a null address removes the entry instead of storing
      // it.
      if(email == null) {
         emails.remove(user);
      }
      else {
         emails.put(user, email);
      }
   }

   /**
    * Get the notification addresses.
    */
   public String getNotifications() {
      return notifications;
   }

   /**
    * Set the notification addresses, user or group names.
    */
   public void setNotifications(String notifications) {
      // Kept as "" rather than null, because run passes it to getAddresses and writeXML tests its
      // length.
      this.notifications = notifications == null ? "" : notifications;
   }

   /**
    * Set the sender, subject, text and attachment format of the mails.
    */
   public void mailTo(String from, String subject, String message, String format) {
      this.from = from;
      this.subject = subject;
      this.message = message;
      this.format = format;
   }

   /**
    * Set if the XML of this action holds its values encoded.
    */
   public void setEncoding(boolean encoding) {
      this.encoding = encoding;
   }

   @Override
   public String getArchivePath() {
      return archivePath;
   }

   @Override
   public void setArchivePath(String path) {
      // Blank paths become null, and a null path turns off archiving in run and the Archive
      // element in writeXML.
      this.archivePath = path == null || path.length() == 0 ? null : path;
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

   /**
    * Generate and deliver the report of each burst user.
    */
   @Override
   public void run(Principal owner) throws Throwable {
      Vector names = new Vector();
      Vector addrs = new Vector();

      if(query != null) {
         // Each row gives a name from column 0 and an address from column 1 when that column
         // exists and is non-null. String.valueOf turns a null name into "null".
         XNode node = XFactory.getDataService().execute(owner, query, null);

         if(node instanceof XTableNode) {
            XTableNode table = (XTableNode) node;

            try {
               while(table.next()) {
                  names.add(String.valueOf(table.getObject(0)));
                  addrs.add(table.getColCount() > 1 && table.getObject(1) != null ?
                            table.getObject(1).toString() : null);
               }
            }
            finally {
               // Closes the table even when next or getObject throws partway through the rows.
               table.close();
            }
         }
      }
      else {
         for(int i = 0; i < users.length; i++) {
            names.add(users[i]);
            // A listed user with no stored address adds null here, which keeps the names and addrs
            // lists aligned by index.
            addrs.add(emails.get(users[i]));
         }
      }

      RepletRepository engine = SUtil.getRepletRepository();
      String addr = InetAddress.getLocalHost().getHostAddress();
      StringBuilder failed = new StringBuilder();

      for(int i = 0; i < names.size(); i++) {
         String user = (String) names.get(i);
         String to = (String) addrs.get(i);
         to = to == null ? RepletAction.getAddresses(user) : to;
         Object rep = null;

         try {
            // The replet is created under a principal for the burst user at this host's address,
            // so each report is generated as that user.
            rep = engine.createReplet(replet, SUtil.getPrincipal(user, addr), 2002);
            engine.disableParameterSheet(rep);
            // Each user gets a clone of the request, so generating one user's report cannot change
            // the request used for the next user.
            engine.generateReplet(rep, (RepletRequest) request.clone());

            if(archivePath != null) {
               // For example, archivePath "reports/sales" and user "ann" give "reports/sales/ann."
               // followed by the file type of archiveFormat.
               String path = archivePath + "/" + user + "." +
                  fendato.sree.store.ReportDataDescriptor.getFileType(archiveFormat);
               // The configured permission is cloned before the user is appended, so readers do
               // not pile up across users. For example, readers {"bob"} become {"bob","ann"} for
               // ann only.
               Permission perm = archivePermission == null ?
                  new Permission() : (Permission) archivePermission.clone();
               String[] readers = perm.getReadUsers();
               String[] nreaders = new String[readers.length + 1];
               System.arraycopy(readers, 0, nreaders, 0, readers.length);
               nreaders[readers.length] = user;
               perm.setReadUsers(nreaders);
               engine.saveInArchive(rep, path, archiveFormat, perm, archiveRule,
                                    archiveComment);
            }

            // An empty address skips the mail but keeps the archived copy. The subject defaults to
            // the replet name, the message to "" and the attachment format to "pdf".
            if(to.length() > 0) {
               engine.mailTo(rep, to, null, null, from,
                             subject == null ? replet : subject,
                             message == null ? "" : message,
                             format == null ? "pdf" : format, false);
            }
         }
         catch(Throwable ex) {
            // A failure is logged and the user is appended to a comma-separated list, so the
            // remaining users are still processed.
            SreeLog.print(ex, SreeLog.ERROR);
            failed.append(failed.length() > 0 ? "," : "").append(user);
         }
         finally {
            // The replet is destroyed on success and on failure alike. rep stays null only when
            // createReplet itself threw.
            if(rep != null) {
               engine.destroy(rep, 2000);
            }
         }
      }

      String nto = RepletAction.getAddresses(notifications);

      if(nto.length() > 0) {
         // With three users and no failures the message reads "Report X has been burst to 3
         // users."; otherwise it names the failed users.
         String msg = failed.length() == 0 ?
            "Report " + replet + " has been burst to " + names.size() + " users." :
            "Report " + replet + " failed for: " + failed;

         try {
            new Mailer().send(nto, from, "Schedule task notification: " + replet,
                              msg, null);
         }
         catch(Exception ex) {
            // A mail failure is only logged, so the burst-failure exception below is still thrown.
            SreeLog.print(ex, SreeLog.ERROR);
         }
      }

      if(failed.length() > 0) {
         // The exception is thrown after the notification, so the notification mail is attempted
         // before run reports the failure to its caller.
         throw new Exception("Burst of " + replet + " failed for: " + failed);
      }
   }

   /**
    * Write the action as an Action element of type Burst.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<Action type=\"Burst\" replet=\"" + enc(replet) + "\"");

      if(query != null) {
         writer.print(" query=\"" + enc(query) + "\"");
      }

      writer.println(">");
      request.writeXML(writer);

      for(int i = 0; i < users.length; i++) {
         String email = (String) emails.get(users[i]);
         writer.println("<BurstUser name=\"" + enc(users[i]) + "\"" +
                        (email == null ? "" : " email=\"" + enc(email) + "\"") + "/>");
      }

      // MailTo is always written; enc turns null fields into "", and parseXML turns them back into
      // null through empty().
      writer.println("<MailTo from=\"" + enc(from) + "\" subject=\"" + enc(subject) +
                     "\" format=\"" + enc(format) + "\" message=\"" +
                     enc(Tool.replaceAll(message, "\n", "++n")) + "\"/>");

      if(notifications.length() > 0) {
         writer.println("<Notify email=\"" + enc(notifications) + "\"/>");
      }

      // Archive settings are written only when a path is set, with the permission and rule nested
      // inside the element.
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
      setQuery(dec(Tool.getAttribute(elem, "query")));
      // The request is reset before the optional Request child is read, so an element without one
      // yields a fresh "create" request.
      request = new RepletRequest("create");
      Element node = Tool.getChildNodeByTagName(elem, "Request");

      if(node != null) {
         request.parseXML(node);
      }

      NodeList list = Tool.getChildNodesByTagName(elem, "BurstUser");
      users = new String[list.getLength()];
      // Addresses from an earlier parse are cleared so they cannot carry over to the new user
      // list.
      emails.clear();

      for(int i = 0; i < users.length; i++) {
         Element unode = (Element) list.item(i);
         users[i] = dec(Tool.getAttribute(unode, "name"));
         // A missing email attribute decodes to null, and setBurstEmail then stores nothing for
         // that user.
         setBurstEmail(users[i], dec(Tool.getAttribute(unode, "email")));
      }

      if((node = Tool.getChildNodeByTagName(elem, "MailTo")) != null) {
         mailTo(empty(dec(Tool.getAttribute(node, "from"))),
                empty(dec(Tool.getAttribute(node, "subject"))),
                Tool.replaceAll(dec(Tool.getAttribute(node, "message")), "++n", "\n"),
                empty(dec(Tool.getAttribute(node, "format"))));
      }

      if((node = Tool.getChildNodeByTagName(elem, "Notify")) != null) {
         setNotifications(dec(Tool.getAttribute(node, "email")));
      }

      if((node = Tool.getChildNodeByTagName(elem, "Archive")) != null) {
         String fmt = Tool.getAttribute(node, "format");
         Element pnode = Tool.getChildNodeByTagName(node, "permission");
         // The permission is reset first, so an Archive element without a permission child clears
         // any permission that was set before.
         archivePermission = null;

         if(pnode != null) {
            archivePermission = new Permission();
            archivePermission.parseXML(pnode);
         }

         setArchivePath(dec(Tool.getAttribute(node, "path")));
         // A missing format falls back to 1001, the same value as the field initializer.
         archiveFormat = fmt == null ? 1001 : Integer.parseInt(fmt);
         archiveRule = ArchiveRule.createArchiveRule(
            Tool.getChildNodeByTagName(node, "archiveRule"));
         archiveComment = Tool.replaceAll(dec(Tool.getAttribute(node, "comment")),
                                          "++n", "\n");
      }
   }

   private static String empty(String str) {
      return str == null || str.length() == 0 ? null : str;
   }

   private String enc(String str) {
      if(str == null) {
         return "";
      }

      // Byte encoding is applied before XML escaping, and dec undoes only the byte encoding,
      // because the XML parser has already undone the escaping.
      return Tool.escape(encoding ? Tool.byteEncode(str) : str);
   }

   private String dec(String str) {
      return encoding && str != null ? Tool.byteDecode(str) : str;
   }

   /**
    * Copy this action.
    */
   @Override
   public Object clone() {
      try {
         // super.clone copies fields shallowly; the request and the emails table are then copied
         // so the clone can change them independently.
         BurstAction action = (BurstAction) super.clone();
         action.request = (RepletRequest) request.clone();
         action.emails = (Hashtable) emails.clone();
         return action;
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         return null;
      }
   }

   @Override
   public String toString() {
      return "BurstAction: " + replet;
   }

   private String replet;
   private RepletRequest request = new RepletRequest("create");
   private String query;
   private String[] users = new String[0];
   private Hashtable emails = new Hashtable(); // user -> address
   private String notifications = "";
   private String from;
   private String subject;
   private String message;
   private String format;
   private String archivePath;
   private int archiveFormat = 1001;
   private Permission archivePermission;
   private ArchiveRule archiveRule;
   private String archiveComment;
   /**
    * Transient and false by default, so a deserialized action reads and writes plain values until
    * setEncoding is called.
    */
   private transient boolean encoding = false;
}
