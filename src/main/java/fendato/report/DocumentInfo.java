package fendato.report;

import java.io.Serializable;
import java.util.Date;

/**
 * The document properties an exported report carries: title, author, subject, keywords,
 * comments and its dates. They come from the report properties report.title, report.author,
 * report.subject, report.keywords and report.comments.
 */
public class DocumentInfo implements Serializable {
   /**
    * Get the title.
    */
   public String getTitle() {
      return title;
   }

   /**
    * Set the title.
    */
   public void setTitle(String title) {
      this.title = title;
   }

   /**
    * Get the author.
    */
   public String getAuthor() {
      return author;
   }

   /**
    * Set the author.
    */
   public void setAuthor(String author) {
      this.author = author;
   }

   /**
    * Get the subject.
    */
   public String getSubject() {
      return subject;
   }

   /**
    * Set the subject.
    */
   public void setSubject(String subject) {
      this.subject = subject;
   }

   /**
    * Get the keywords.
    */
   public String getKeywords() {
      return keywords;
   }

   /**
    * Set the keywords.
    */
   public void setKeywords(String keywords) {
      this.keywords = keywords;
   }

   /**
    * Get the comments.
    */
   public String getComments() {
      return comments;
   }

   /**
    * Set the comments.
    */
   public void setComments(String comments) {
      this.comments = comments;
   }

   /**
    * Get the creation date, or null.
    */
   public Date getCreationDate() {
      return created;
   }

   /**
    * Set the creation date.
    */
   public void setCreationDate(Date date) {
      this.created = date;
   }

   /**
    * Get the modification date, or null.
    */
   public Date getModDate() {
      return modified;
   }

   /**
    * Set the modification date.
    */
   public void setModDate(Date date) {
      this.modified = date;
   }

   private String title;
   private String author;
   private String subject;
   private String keywords;
   private String comments;
   private Date created;
   private Date modified;
}
