package fendato.util.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that shows the folders and the files with one of
 * the given extensions.
 */
public class ReportFileFilter extends FileFilter {
   /**
    * Create a filter.
    * @param ext the extension, without the dot.
    * @param desc the description shown in the chooser.
    */
   public ReportFileFilter(String ext, String desc) {
      this(new String[] {ext}, desc);
   }

   /**
    * Create a filter.
    * @param exts the extensions, without the dots.
    * @param desc the description shown in the chooser.
    */
   public ReportFileFilter(String[] exts, String desc) {
      this.exts = exts;
      this.desc = desc;
   }

   /**
    * Check if a file is shown: a folder or a file with one of the extensions
    * (in any case).
    */
   @Override
   public boolean accept(File file) {
      return file.isDirectory() || hasExtension(file);
   }

   /**
    * Get the description shown in the chooser.
    */
   @Override
   public String getDescription() {
      return desc;
   }

   /**
    * Give a file the (first) extension unless it has one of them.
    * @return the file, null for null.
    */
   public File forceExtension(File file) {
      if(file == null || hasExtension(file)) {
         return file;
      }

      return new File(file.getPath() + "." + exts[0]);
   }

   private boolean hasExtension(File file) {
      String name = file.getName().toLowerCase();

      for(int i = 0; i < exts.length; i++) {
         if(name.endsWith("." + exts[i].toLowerCase())) {
            return true;
         }
      }

      return false;
   }

   private String[] exts;
   private String desc;
}
