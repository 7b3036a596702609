package fendato.sree;

import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Report folder entry.
 */
public class RepletFolderEntry extends DefaultFolderEntry {
   /**
    * Create an empty folder.
    */
   public RepletFolderEntry() {
   }

   /**
    * Create a folder.
    * @param entry entry path.
    */
   public RepletFolderEntry(String entry) {
      super(entry);
   }

   /**
    * Create a folder.
    * @param identifier entry path.
    * @param folder parent of the folder.
    */
   public RepletFolderEntry(String identifier, String folder) {
      super(identifier, folder);
   }

   /**
    * Check if the user interface's batch operation is enabled.
    * @param opt the operation code (1, 2 or 3).
    * @return <tt>true</tt> means it's enabled, otherwise disabled.
    */
   public boolean supportsOperation(int opt) {
      // A folder that holds file entries refuses every batch operation, whatever the code, so this
      // check must stay ahead of the per-code tests.
      if(fileFolder) {
         return false;
      }
      if(opt == 1) {
         // Codes 1 and 3 are refused on the root and on the folder whose path is exactly "My
         // Reports"; subfolders of it still pass this test.
         return !isRoot() && !getPath().equals("My Reports");
      }
      else if(opt == 2) {
         // Code 2 is refused on the root and on anything isMyReport() reports true for, which can
         // be wider than the single path tested for codes 1 and 3.
         return !isRoot() && !isMyReport();
      }
      else if(opt == 3) {
         return !isRoot() && !getPath().equals("My Reports");
      }

      // Any code other than 1, 2 or 3 is treated as unsupported.
      return false;
   }

   /**
    * Mark if this folder entry contains file entries.
    */
   public void setFileFolder(boolean fileFolder) {
      this.fileFolder = fileFolder;
   }

   /**
    * Check if this folder entry contains file entries.
    */
   public boolean isFileFolder() {
      return fileFolder;
   }

   /**
    * Write attributes. Don't write tag names, the name and the ending >
    * mark of the tag.
    * @param writer the output stream writer.
    */
   public void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);
      // The value is written as the literal "true" or "false", which is the only form
      // parseAttributes accepts back.
      writer.print(" fileFolder=\"" + fileFolder + "\"");
   }

   /**
    * Parse element attributes.
    * @param elem the element contains the attributes.
    * @exception Exception if failed to parse the attributes.
    */
   public void parseAttributes(Element elem) throws Exception {
      super.parseAttributes(elem);

      // A missing attribute, or any value other than exactly "true" (for example "TRUE"), reads as
      // false.
      fileFolder = "true".equals(Tool.getAttribute(elem, "fileFolder"));
   }

   private boolean fileFolder;
}
