package fendato.report.io;

/**
 * An export format of reports, as listed in /fendato/report/io/builder.xml:
 * its number, its option name, the label shown to users, the file
 * extension and mime type, whether it can be exported and mailed, and the
 * factory that creates its writer.
 */
public class ExportType {
   /**
    * Create an export type.
    * @param formatId the format number.
    * @param option the format option name, such as PDF or RTF_LAYOUT.
    * @param description the label shown to users.
    * @param extension the file extension.
    * @param mimeType the mime type of the output.
    * @param export true if reports can be exported in this format.
    * @param mail true if reports can be mailed in this format.
    * @param factory the class name of the generator or formatter factory.
    */
   public ExportType(int formatId, String option, String description,
                     String extension, String mimeType, boolean export,
                     boolean mail, String factory)
   {
      this.formatId = formatId;
      this.option = option;
      this.description = description;
      this.extension = extension;
      this.mimeType = mimeType;
      this.export = export;
      this.mail = mail;
      this.factory = factory;
   }

   /**
    * Get the format number.
    */
   public int getFormatId() {
      return formatId;
   }

   /**
    * Get the format option name, such as PDF or RTF_LAYOUT.
    */
   public String getFormatOption() {
      return option;
   }

   /**
    * Get the label of the format shown to users.
    */
   public String getDescription() {
      return description;
   }

   /**
    * Get the file extension of the format.
    */
   public String getExtension() {
      return extension;
   }

   /**
    * Get the mime type of the format.
    */
   public String getMimeType() {
      return mimeType;
   }

   /**
    * Check if reports can be exported in this format.
    */
   public boolean isExportSupported() {
      return export;
   }

   /**
    * Check if reports can be mailed in this format.
    */
   public boolean isMailSupported() {
      return mail;
   }

   /**
    * Get the class name of the generator or formatter factory.
    */
   public String getFactory() {
      return factory;
   }

   private int formatId;
   private String option;
   private String description;
   private String extension;
   private String mimeType;
   private boolean export;
   private boolean mail;
   private String factory;
}
