/*
 * Holds the catalog and version data of an archived repository item on top of RepositoryEntry and
 * writes it to and reads it from XML. A versioned entry stands for one version of a file: its
 * string form is the version, and getParent groups it with others under a CompositeArchiveEntry of
 * the same path. The date, versioned flag and file type go out as XML attributes, while the
 * version and comment go out as byte-encoded CDATA child elements, so each write method pairs with
 * the parse method that reads the same part.
 */
package fendato.sree;

import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * The archive entry is used to provide version info.
 *
 */
public class ArchiveEntry extends RepositoryEntry {
   public ArchiveEntry(String path) {
      this(path, 4, null);
   }

   public ArchiveEntry(String path, String user) {
      this(path, 4, user);
   }

   public ArchiveEntry(String path, int type, String owner) {
      super(path, type, owner);

      // the archive bit must be set in the type
      if((type & 4) == 0)
         throw new RuntimeException("Invalid type found: " + type);
   }

   /**
    * Permission 1 needs an unversioned entry, 2 also needs the entry not to be the user's own
    * report, 3 is always allowed and any other value is refused.
    */
   public boolean supportsOperation(int perm) {
      if(perm == 1) {
         return !versioned;
      }
      else if(perm == 2) {
         return !versioned && !isMyReport();
      }

      return (perm == 3);
   }

   public void setVersionedArchive(boolean versioned) {
      this.versioned = versioned;
   }

   public boolean isVersionedArchive() {
      return versioned;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   public String getVersion() {
      return version;
   }

   public void setDate(Date dt) {
      this.date = dt;
   }

   public Date getDate() {
      return date;
   }

   public void setComment(String comment) {
      this.comment = comment;
   }

   public String getComment() {
      return comment;
   }

   public void setFileType(String ftype) {
      this.ftype = ftype;
   }

   public String getFileType() {
      // When no file type was set or parsed, the name's suffix is used, so "sales.pdf" gives
      // "pdf".
      return ftype != null ? ftype : getSuffix();
   }

   public boolean isCompositeArchive() {
      return false;
   }

   public RepositoryEntry getParent() {
      // Wraps this single version in a new composite of the same path, which passes that
      // composite's checks on path and versioning; composites fall through to the ordinary parent.
      if(versioned && !isCompositeArchive()) {
         CompositeArchiveEntry entry = new CompositeArchiveEntry(getPath());
         entry.setArchiveEntries(new ArchiveEntry[] {this});
         return entry;
      }
      else {
         return super.getParent();
      }
   }

   /**
    * Get prefix of this archive name.
    */
   public String getPrefix() {
      String name = getName();
      // Expects a dot in the name; for "a.b.pdf" the last dot gives "a.b".
      int idx = name.lastIndexOf(".");
      return name.substring(0, idx);
   }

   /**
    * Get suffix of this archive name.
    */
   public String getSuffix() {
      String name = getName();
      // With no dot the index is -1, so the whole name comes back.
      int idx = name.lastIndexOf(".");
      return name.substring(idx + 1);
   }

   /**
    * String value for this archive entry.
    */
   public String toString() {
      // A versioned entry shows its version string, which may be null if none was set.
      return versioned ? version : super.toString();
   }

   /**
    * Check if the object represents the same archive information.
    */
   public boolean equals(Object obj) {
      if(!super.equals(obj)) {
         return false;
      }

      ArchiveEntry entry = (ArchiveEntry) obj;
      // Versions are compared with Tool.equals, so two null versions match.
      return versioned == entry.versioned &&
         Tool.equals(version, entry.version);
   }

   /**
    * Get the hash code for this object.
    * @return a number indicating the hash code of this object.
    */
   public int hashCode() {
      // The 71 term only changes with the versioned flag, and equal entries share both flag and
      // version, so equal entries hash alike.
      return super.hashCode() + (version == null ? 0 : version.hashCode()) +
         (versioned ? 0 : 71);
   }

   public void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);

      writer.print(" isVersioned=\"" + versioned + "\"");

      if(date != null) {
         // Stored as epoch milliseconds so parseAttributes can rebuild it with Long.parseLong.
         writer.print(" date=\"" + date.getTime() + "\"");
      }

      if(ftype != null) {
         writer.print(" ftype=\"" + ftype + "\"");
      }
   }

   public void parseAttributes(Element elem) throws Exception {
      super.parseAttributes(elem);

      String str = Tool.getAttribute(elem, "isVersioned");
      // Any value other than exactly "true", including a missing attribute, reads as unversioned.
      versioned = str != null && (str.equals("true")) ? true : false;

      str = Tool.getAttribute(elem, "date");

      if(str != null) {
         date = new Date(Long.parseLong(str));
      }

      // A missing attribute yields null here, which sends getFileType back to the name suffix.
      ftype = Tool.getAttribute(elem, "ftype");
   }

   public void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      if(version != null) {
         writeCDATA(writer, "version", Tool.byteEncode(version));
      }

      if(comment != null) {
         writeCDATA(writer, "comment", Tool.byteEncode(comment));
      }
   }

   public void parseContents(Element elem) throws Exception {
      super.parseContents(elem);

      // Reverses the byte encoding done in writeContents for both fields.
      version = Tool.byteDecode(Tool.getValue(
        Tool.getChildNodeByTagName(elem, "version")));
      comment = Tool.byteDecode(Tool.getValue(
        Tool.getChildNodeByTagName(elem, "comment")));
   }

   private String version;
   private boolean versioned;
   private Date date;
   private String comment;
   private String ftype;
}
