package fendato.sree.internal;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.util.Tool;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.naming.InitialContext;

/**
 * Mailer sends mail through the SMTP server of the settings:
 * mail.smtp.host and mail.smtp.port, with mail.smtp.auth, mail.smtp.user
 * and mail.smtp.pass (hashed) when the server needs a login. If
 * mail.jndi.url is set, the mail session is looked up there instead.
 * Addresses in a list are separated by commas or semicolons.
 */
public class Mailer {
   /**
    * Send a mail.
    * @param to the recipients.
    * @param from the sender, or null for mail.from.address.
    * @param subject the subject.
    * @param body the text.
    * @param attachment a file to attach, or null.
    */
   public void send(String to, String from, String subject, String body,
                    File attachment) throws Exception
   {
      send(to, null, null, from, subject, body, attachment);
   }

   /**
    * Send a mail.
    * @param to the recipients.
    * @param cc the copy recipients, or null.
    * @param bcc the blind copy recipients, or null.
    * @param from the sender, or null for mail.from.address.
    * @param subject the subject.
    * @param body the text.
    * @param attachment a file to attach, or null.
    */
   public void send(String to, String cc, String bcc, String from,
                    String subject, String body, File attachment)
      throws Exception
   {
      if(from == null || from.trim().length() == 0) {
         from = SreeEnv.getProperty("mail.from.address", "report@localhost");
      }

      MimeMessage msg = new MimeMessage(getSession());
      msg.setFrom(new InternetAddress(from.trim()));
      msg.setRecipients(Message.RecipientType.TO, parse(to));

      if(cc != null && cc.trim().length() > 0) {
         msg.setRecipients(Message.RecipientType.CC, parse(cc));
      }

      if(bcc != null && bcc.trim().length() > 0) {
         msg.setRecipients(Message.RecipientType.BCC, parse(bcc));
      }

      msg.setSubject(subject == null ? "" : subject, "UTF-8");
      msg.setSentDate(new Date());

      if(attachment == null) {
         msg.setText(body == null ? "" : body, "UTF-8");
      }
      else {
         MimeMultipart parts = new MimeMultipart();
         MimeBodyPart text = new MimeBodyPart();
         text.setText(body == null ? "" : body, "UTF-8");
         parts.addBodyPart(text);

         MimeBodyPart file = new MimeBodyPart();
         file.setDataHandler(new DataHandler(new FileDataSource(attachment)));
         file.setFileName(attachment.getName());
         parts.addBodyPart(file);
         msg.setContent(parts);
      }

      Transport.send(msg);
      SreeLog.print("Mail sent to " + to + ": " + subject, SreeLog.DEBUG);
   }

   /**
    * Get the mail session of the settings.
    */
   private Session getSession() throws Exception {
      String jndi = SreeEnv.getProperty("mail.jndi.url", "");

      if(jndi != null && jndi.trim().length() > 0) {
         return (Session) new InitialContext().lookup(jndi.trim());
      }

      Properties props = new Properties();
      props.put("mail.smtp.host",
                SreeEnv.getProperty("mail.smtp.host", "localhost"));
      props.put("mail.smtp.port", SreeEnv.getProperty("mail.smtp.port", "25"));
      Authenticator auth = null;

      if("true".equals(SreeEnv.getProperty("mail.smtp.auth", "false"))) {
         final String user = SreeEnv.getProperty("mail.smtp.user", "");
         final String pass = Tool.unhashPassword(
            SreeEnv.getProperty("mail.smtp.pass", ""));
         props.put("mail.smtp.auth", "true");
         auth = new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
               return new PasswordAuthentication(user, pass);
            }
         };
      }

      return Session.getInstance(props, auth);
   }

   /**
    * Parse a list of addresses separated by commas or semicolons.
    */
   private static InternetAddress[] parse(String list) throws Exception {
      return InternetAddress.parse(list.replace(';', ','));
   }
}
