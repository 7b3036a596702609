package fendato.sree.soap;

import java.io.Serializable;
import java.util.Date;

/**
 * A repository entry as a SOAP client sees it: path and type (1 folder, 2 replet, 4 archive,
 * 12 composite archive) and the values of that type.
 */
public class RepositoryEntryStruct implements Serializable {
   /**
    * Get the path.
    */
   public String getPath() {
      return path;
   }

   /**
    * Set the path.
    */
   public void setPath(String path) {
      this.path = path;
   }

   /**
    * Get the entry type.
    */
   public int getType() {
      return type;
   }

   /**
    * Set the entry type.
    */
   public void setType(int type) {
      this.type = type;
   }

   /**
    * Get whether a replet is visible.
    */
   public boolean isVisible() {
      return visible;
   }

   /**
    * Set whether a replet is visible.
    */
   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   /**
    * Get whether a replet is pregenerated.
    */
   public boolean isPregenerated() {
      return pregenerated;
   }

   /**
    * Set whether a replet is pregenerated.
    */
   public void setPregenerated(boolean pregenerated) {
      this.pregenerated = pregenerated;
   }

   /**
    * Get whether a replet is a portlet.
    */
   public boolean isPortlet() {
      return portlet;
   }

   /**
    * Set whether a replet is a portlet.
    */
   public void setPortlet(boolean portlet) {
      this.portlet = portlet;
   }

   /**
    * Get whether a replet only asks for parameters.
    */
   public boolean isParamOnly() {
      return paramOnly;
   }

   /**
    * Set whether a replet only asks for parameters.
    */
   public void setParamOnly(boolean paramOnly) {
      this.paramOnly = paramOnly;
   }

   /**
    * Get the description.
    */
   public String getDescription() {
      return description;
   }

   /**
    * Set the description.
    */
   public void setDescription(String description) {
      this.description = description;
   }

   /**
    * Get the alias of a replet.
    */
   public String getAlias() {
      return alias;
   }

   /**
    * Set the alias of a replet.
    */
   public void setAlias(String alias) {
      this.alias = alias;
   }

   /**
    * Get the version of an archived report.
    */
   public String getVersion() {
      return version;
   }

   /**
    * Set the version of an archived report.
    */
   public void setVersion(String version) {
      this.version = version;
   }

   /**
    * Get whether an archived report is versioned.
    */
   public boolean isVersionedArchive() {
      return versionedArchive;
   }

   /**
    * Set whether an archived report is versioned.
    */
   public void setVersionedArchive(boolean versionedArchive) {
      this.versionedArchive = versionedArchive;
   }

   /**
    * Get the date of an archived report.
    */
   public Date getDate() {
      return date;
   }

   /**
    * Set the date of an archived report.
    */
   public void setDate(Date date) {
      this.date = date;
   }

   /**
    * Get the comment of an archived report.
    */
   public String getComment() {
      return comment;
   }

   /**
    * Set the comment of an archived report.
    */
   public void setComment(String comment) {
      this.comment = comment;
   }

   /**
    * Get the file type of an archived report.
    */
   public String getFileType() {
      return fileType;
   }

   /**
    * Set the file type of an archived report.
    */
   public void setFileType(String fileType) {
      this.fileType = fileType;
   }

   /**
    * Get the entries of a composite archive.
    */
   public RepositoryEntryStruct[] getArchiveEntries() {
      return archiveEntries;
   }

   /**
    * Set the entries of a composite archive.
    */
   public void setArchiveEntries(RepositoryEntryStruct[] archiveEntries) {
      this.archiveEntries = archiveEntries;
   }

   private String path;
   private int type;
   private boolean visible;
   private boolean pregenerated;
   private boolean portlet;
   private boolean paramOnly;
   private String description;
   private String alias;
   private String version;
   private boolean versionedArchive;
   private Date date;
   private String comment;
   private String fileType;
   private RepositoryEntryStruct[] archiveEntries;
}
