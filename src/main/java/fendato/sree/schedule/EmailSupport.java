package fendato.sree.schedule;

/**
 * EmailSupport is implemented by ScheduleAction extension that can used with Task
 * extension EmailTask.
 */
public interface EmailSupport extends ScheduleAction {
   /**
    * Set the emails used by this action.
    */
   public void setEmails(String emails);

   /**
    * Get the emails.
    */
   public String getEmails();

   /**
    * Set the emails used for notifications.
    */
   public void setNotifications(String emails);

   /**
    * Get the notification emails.
    */
   public String getNotifications();

   /**
    * Set the from clause in the email.
    */
   public void setFrom(String from);

   /**
    * Get the from email.
    */
   public String getFrom();

   /**
    * Set the email text.
    */
   public void setMessage(String text);

   /**
    * Get the email text.
    */
   public String getMessage();

   /**
    * Set the email subject.
    */
   public void setSubject(String subject);

   /**
    * Get the email subject.
    */
   public String getSubject();

   /**
    * Set the file format used for attachment.
    */
   public void setFileFormat(String format);

   /**
    * Get the file format.
    */
   public String getFileFormat();

   /**
    * Set if the file is zipped or not.
    */
   public void setCompressFile(boolean compress);

   /**
    * Check if file is zipped for attachement.
    */
   public boolean isCompressFile();
}
