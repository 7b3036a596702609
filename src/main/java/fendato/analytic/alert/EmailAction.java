package fendato.analytic.alert;

import fendato.sree.SreeLog;
import fendato.sree.internal.Mailer;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.io.PrintWriter;
import java.security.Principal;

import org.w3c.dom.Element;

/**
 * A target action that sends an email to one or more recipients.
 */
public class EmailAction extends AbstractEmailTargetAction {
   /**
    * Get the subject of the e-mail.
    */
   public String getSubject() {
      return subject;
   }

   /**
    * Set the subject of the e-mail.
    */
   public void setSubject(String subject) {
      this.subject = subject;
   }

   /**
    * Get the body of the e-mail.
    */
   public String getBody() {
      return body;
   }

   /**
    * Set the body of the e-mail.
    */
   public void setBody(String body) {
      this.body = body;
   }

   // ---------------------------------------------------------------------
   // implementation of target-action interfaces
   // ---------------------------------------------------------------------

   /**
    * Get the display name of this action.
    */
   public String getDisplayName() {
      return Catalog.getCatalog().getString("Send Notification Email");
   }

   /**
    * Get the description of this action.
    */
   public String getDescription() {
      return Catalog.getCatalog().getString("targetaction.notification");
   }

   /**
    * Get a bean info describing this action. The bean info can be used
    * to specify editing property sheet. getPropertyDescritors() must
    * not be overriden. The actual target action application must not
    * depend on this method to function properly.
    */
   public BeanInfo getBeanInfo() {
      // The lock is on the class because beanInfo is a static shared by every instance, so the
      // descriptors are built only once.
      synchronized(EmailAction.class) {
         try {
            if(beanInfo == null) {
               Catalog catalog = Catalog.getCatalog();
               final PropertyDescriptor[] props = {
                  new PropertyDescriptor("subject", EmailAction.class),
                  new PropertyDescriptor("body", EmailAction.class)
               };
               props[0].setDisplayName(catalog.getString("Subject"));
               props[0].setShortDescription(
                  catalog.getString("targetaction.notification.subject"));
               props[0].setExpert(false);
               props[1].setDisplayName(catalog.getString("Message"));
               props[1].setShortDescription(
                  catalog.getString("targetaction.notification.body"));
               props[1].setExpert(false);
               beanInfo = new SimpleBeanInfo() {
                  public PropertyDescriptor[] getPropertyDescriptors() {
                     return props;
                  }
               };
            }
         }
         catch(Exception e) {
            // If a descriptor cannot be built, the error is logged and beanInfo stays null. That
            // call returns null, and the next call tries again.
            SreeLog.print(e, SreeLog.ERROR);
         }
      }

      return beanInfo;
   }

   /**
    * Execute this action.
    */
   public void execute(Target target, Principal principal)
      throws Throwable
   {
      String sender = null;
      String recipients = getRecipients(target);
      // Subject and body are formatted against the target before recipients are checked, so
      // formatting runs even when nothing is sent.
      String subject = formatContent(target, getSubject());
      String body = formatContent(target, getBody());

      // When there are no recipients, nothing is sent and only a level 3 log line records it.
      if(recipients != null) {
         try {
            Mailer mailer = new Mailer();

            mailer.send(recipients, sender, subject, body, null);
         }
         catch(Exception ex) {
            // A send failure becomes a RuntimeException holding the localized message and the
            // cause's message text. Only that text of the original exception is carried over.
            StringBuffer msg = new StringBuffer();
            String tmp = Catalog.getCatalog(principal).getString(
                  "common.mail.sendFailed",recipients);
            msg.append(tmp);
            msg.append("\n" + ex.getMessage());
            throw new RuntimeException(msg.toString());
         }
      }
      else {
         SreeLog.print("No valid recipients of target notification message " +
            "(" + target.getName() + "). Will not be sent.", SreeLog.WARNING);
      }
   }

   /**
    * This action writes and reads no metadata. Subject and body travel only in the reference
    * content below.
    */
   protected void writeMetaDataAttributes(PrintWriter writer) {
   }

   protected void writeMetaDataContent(PrintWriter writer) {
   }

   protected void parseMetaDataAttributes(Element root) throws Exception {
   }

   protected void parseMetaDataContent(Element root) throws Exception {
   }

   protected void writeReferenceAttributes(PrintWriter writer) {
   }

   protected void writeReferenceContent(PrintWriter writer) {
      // The subject and the body are each written only when they are set.
      if(getSubject() != null) {
         writer.print("<subject><![CDATA[");
         writer.print(getSubject().replace("]]>", "]]]]><![CDATA[>"));
         writer.println("]]></subject>");
      }
      
      if(getBody() != null) {
         writer.print("<body><![CDATA[");
         writer.print(getBody().replace("]]>", "]]]]><![CDATA[>"));
         writer.print("]]></body>");
      }
   }

   protected void parseReferenceAttributes(Element root) throws Exception {
   }

   protected void parseReferenceContent(Element node) throws Exception {
      Element elem;

      // A missing element leaves the current value unchanged, so parsing onto an existing action
      // keeps its old subject or body.
      if((elem = Tool.getChildNodeByTagName(node, "subject")) != null) {
         setSubject(Tool.getValue(elem));
      }

      if((elem = Tool.getChildNodeByTagName(node, "body")) != null) {
         setBody(Tool.getValue(elem));
      }
   }

   private static BeanInfo beanInfo = null;
   private String subject;
   private String body;
}
