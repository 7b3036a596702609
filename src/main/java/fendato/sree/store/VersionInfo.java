package fendato.sree.store;

import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Element;

/**
 * Version information of a report archive object.
 *
 */
public class VersionInfo implements XMLSerializable, Cloneable {
   /**
    * Create a version info object.
    */
   public VersionInfo() {
      this(null);
   }

   /**
    * Create a version info object.
    */
   public VersionInfo(String version) {
      this(version, null, null, null);
   }

   /**
    * Create a version info object.
    */
   public VersionInfo(String version, Date creation, String type,
                      String comment)
   {
      // The shared formatter is set to GMT so dates written by writeXML and read by parseXML agree
      // whatever the local time zone.
      dateFmt.setTimeZone(TimeZone.getTimeZone("GMT"));
      // version, creation and comment are never null: null arguments become "1.1", the current
      // time and "". type may stay null.
      this.version = (version == null) ? DEFAULT_VERSION : version;
      this.creation = (creation == null) ? new Date() : creation;
      this.type = type;
      this.comment = (comment == null) ? "" : comment;

      ReportDataDescriptor desc = ReportDataDescriptor.getDescriptor(type);

      if(desc != null && desc.compressed) {
         this.compressed = false;
      }
   }

   /**
    * Create a version info object that may be marked deleted.
    */
   public VersionInfo(String version, Date creation, String type,
                      boolean deleted, String comment)
   {
      this(version, creation, type, comment);
      this.deleted = deleted;
   }

   /**
    * Check if this version is deleted (kept in the trash).
    */
   public boolean getDeletedVersion() {
      return deleted;
   }

   /**
    * Set if this version is deleted.
    */
   public void setDeletedVersion(boolean deleted) {
      this.deleted = deleted;
   }

   /**
    * Get the report version.
    */
   public String getVersion() {
      return version;
   }

   /**
    * Set the version of this report version.
    */
   public void setVersion(String version) {
      // The setters for version, creation date and comment ignore null and keep the old value, but
      // setType accepts null.
      if(version != null) {
         this.version = version;
      }
   }

   /**
    * Get the creation date.
    */
   public Date getCreationDate() {
      return this.creation;
   }

   /**
    * Set the creation date of this report version.
    */
   public void setCreationDate(Date creation) {
      if(creation != null) {
         this.creation = creation;
      }
   }

   /**
    * Get the file type of the version.
    */
   public String getType() {
      return this.type;
   }

   /**
    * Set the file type of the version.
    */
   public void setType(String type) {
      this.type = type;
   }

   /**
    * Get the checkin comment.
    */
   public String getComment() {
      return this.comment;
   }

   /**
    * Set the check in comment.
    */
   public void setComment(String comment) {
      if(comment != null) {
         this.comment = comment;
      }
   }

   /**
    * Test if this version is compressed.
    */
   public boolean isCompressed() {
      return compressed;
   }

   /**
    * Set the compressed flag.
    */
   public void setCompressed(boolean compressed) {
      this.compressed = compressed;
   }

   /**
    * Get the file size.
    */
   public long getFileSize() {
      return fileSize;
   }

   /**
    * Set the file size.
    */
   public void setFileSize(long size) {
      this.fileSize = size;
   }

   /**
    * Indicates whether some other object is "equal to" this VersionInfo.
    */
   public boolean equals(Object obj) {
      // Equality and hashCode use only the version string, so two infos with the same version but
      // different dates or comments are equal.
      if(!(obj instanceof VersionInfo)) {
         return false;
      }

      VersionInfo vinfo = (VersionInfo) obj;

      return version.equals(vinfo.version);
   }

   /**
    * Return hash code of this VersionInfo.
    */
   public int hashCode() {
      return version.hashCode();
   }

   /**
    * Create an object from an XML element.
    */
   public void parseXML(Element elem) throws Exception {
      String attr;

      // Attributes missing from the element keep their current values, except compressed, which is
      // reset to false.
      setVersion(Tool.getAttribute(elem, "version"));

      if((attr = Tool.getAttribute(elem, "type")) != null) {
         setType(attr);
      }

      if((attr = Tool.getAttribute(elem, "date")) != null) {
         // The date must match "yyyy/MM/dd HH:mm:ss" in GMT, otherwise a ParseException is thrown.
         synchronized(dateFmt) {
            setCreationDate(dateFmt.parse(attr));
         }
      }

      if((attr = Tool.getAttribute(elem, "compressed")) != null) {
         setCompressed("true".equals(attr));
      }
      else {
         setCompressed(false);
      }

      setDeletedVersion("true".equals(Tool.getAttribute(elem, "deleted")));

      if((attr = Tool.getAttribute(elem, "filesize")) != null) {
         setFileSize(Long.parseLong(attr));
      }

      if((attr = Tool.getValue(elem)) != null) {
         setComment(attr);
      }
   }

   /**
    * Write the object XML to output.
    */
   public void writeXML(PrintWriter writer) {
      writer.print("<versionInfo version=\"" + getVersion() + "\"");

      // type is omitted when null, so parsing the output leaves the type unchanged.
      if(type != null) {
         writer.print(" type=\"" + type + "\"");
      }

      writer.print(" compressed=\"" + compressed + "\"");
      writer.print(" filesize=\"" + fileSize + "\"");

      if(deleted) {
         writer.print(" deleted=\"true\"");
      }

      synchronized(dateFmt) {
         writer.print(" date=\"" + dateFmt.format(getCreationDate()) + "\">");
      }
      writer.print("<![CDATA[" + comment + "]]>");
      writer.println("</versionInfo>");
   }

   /**
    * Get the string representation.
    */
   public String toString() {
      return "VersionInfo[version=" + version + ", creation=" + creation +
         ", comment=" + comment + "]";
   }

   /**
    * Shallow clones the object.
    **/
   public Object clone() {
      // The copy is shallow, so the clone shares the same Date object. Since the class is
      // Cloneable, the null return is not reached.
      try {
         return super.clone();
      }
      catch(Exception ex) {
         return null;
      }
   }

   private static final SimpleDateFormat dateFmt =
      Tool.createDateFormat("yyyy/MM/dd HH:mm:ss");
   private static final String DEFAULT_VERSION = "1.1";

   private String version = DEFAULT_VERSION;
   private Date creation = null;
   private String comment = "";
   private String type = "";
   private boolean compressed;
   private long fileSize = 0;
   private boolean deleted = false;
}
