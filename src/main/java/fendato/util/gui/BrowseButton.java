package fendato.util.gui;

import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

/**
 * BrowseButton is a button for browsing. When pressed, a file chooser
 * dialog is popped up and the selected file name is placed into the
 * text field associated with the button.
 *
 */

public class BrowseButton extends JButton implements ActionListener {
   /**
    * Create a button.
    */
   public BrowseButton() {
      this(Catalog.getCatalog().getString("Browse"));
   }

   /**
    * Create a button with specified name (for title string).
    */
   public BrowseButton(String name) {
      this(name, Catalog.getCatalog().getString("Find Image"));
   }

   /**
    * Create a browse button with specified title.
    */
   public BrowseButton(String name, String title) {
      super(name);

      this.title = title;
      addActionListener(this);
   }

   /**
    * Create a browse button with specified file filter.
    */
   public BrowseButton(String name, String title,
		       ReportFileFilter flt) {
      this(name, title);

      filter = flt;
   }

   /**
    * Set the fileFilter.
    */
   public void setFileFilter(ReportFileFilter filter) {
      this.filter = filter;
   }

   /**
    * Get the file filter.
    * @return the file filter.
    */
   public ReportFileFilter getFileFilter() {
      return filter;
   }

   /**
    * Set the property name for keeping the last directory in the browser.
    */
   public void setDirectoryProperty(String prop) {
      browseProp = prop;
   }

   /**
    * Get the property name for keeping the last directory in the browser.
    */
   public String getDirectoryProperty() {
      return browseProp;
   }

   /**
    * Set the text field of this button.
    */
   public void setTextField(JTextField basetext) {
      field = basetext;
   }

   /**
    * Get the text field of this button.
    */
   public JTextField getTextField() {
      return field;
   }

   /**
    * Check if the browser is for class path.
    */
   public boolean isBrowseResource() {
      return resource;
   }

   /**
    * Set whether the browser is for class path.
    */
   public void setBrowseResource(boolean resource) {
      this.resource = resource;
   }

   /**
    * Capture action event.
    */
   public void actionPerformed(ActionEvent evt) {
      JFileChooser dlg = new JFileChooser();

      dlg.addChoosableFileFilter(filter);
      dlg.setDialogTitle(title);

      // The last directory is kept under browseProp, and browsing starts in "." when none is
      // stored yet.
      String str = DesignEnv.getProperty(browseProp, ".");
      File dir = new File(str);

      dlg.setCurrentDirectory(dir);

      if(dlg.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
	 File file = dlg.getSelectedFile();

	 dir = new File(file.getParent());
	 DesignEnv.setProperty(browseProp, dir.getAbsolutePath());

	 if(resource) {
	    // setTextField must have been called first, or a NullPointerException is thrown here.
	    field.setText(getResourcePath(file.getAbsolutePath()));
	 }
	 else {
	    field.setText(file.getPath());
	 }
      }
   }

   /**
    * Get the resource path which can be located in the class path.
    */
   protected String getResourcePath(String file) {
      final String[] paths =
	 Tool.split(System.getProperty("java.class.path"), File.pathSeparatorChar);
      final Vector vec = new Vector();
      boolean colon = false;
      String file2 = file.replace('\\', '/');

      // Normalizes a drive prefix such as "C:/x" to "c:/x". The matching below then ignores case,
      // since drive paths are compared case-insensitively.
      if(file2.length() > 2 && file2.charAt(1) == ':' && file2.charAt(2) == '/') {
	 file2 = file2.substring(0, 2).toLowerCase() + file2.substring(2);
	 colon = true;
      }

      for(int i = 0; i < paths.length; i++) {
	 paths[i] = paths[i].replace('\\', '/');

	 // append '/' if not
	 if(!paths[i].endsWith("/")) {
	    // The trailing slash keeps "lib" from matching a file under "library/".
	    paths[i] = paths[i] + "/";
	 }

	 if(paths[i].length() > 2 && paths[i].charAt(1) == ':' && paths[i].charAt(2) == '/') {
	    paths[i] = paths[i].substring(0, 2).toLowerCase() +
	       paths[i].substring(2);
	 }

	 if(colon) {
	    if(file2.toLowerCase().startsWith(paths[i].toLowerCase())) {
	       vec.addElement(paths[i]);
	    }
	 }
	 else {
	    if(file2.startsWith(paths[i])) {
	       vec.addElement(paths[i]);
	    }
	 }
      }

      // The first matching class path entry in class path order is used, not the longest one.
      if(vec.size() > 0) {
	 String path = (String) vec.elementAt(0);
	 // Keeps the leading slash. Example: entry "c:/proj/classes/" and file
	 // "c:/proj/classes/img/a.gif" give "/img/a.gif".
	 return file2.substring(path.length() - 1);
      }
      else {
	 GuiTool.showMessageDialog(this, no_classpath_msg);
	 // When no entry contains the file, the full normalized path is returned after the message.
	 return file2;
      }
   }

   final String no_classpath_msg =
      Catalog.getCatalog().getString("common.browseButton.noClasspathMsge0") + 
      Catalog.getCatalog().getString("common.browseButton.noClasspathMsge1");

   private String browseProp = "browse.dir";
   private JTextField field;
   private boolean resource = false;
   /**
    * Must be declared before filter, because field initializers run in order and filter reads
    * postfix.
    */
   private String[] postfix = {"gif", "jpg", "png"};
   private String title;
   private ReportFileFilter filter = new ReportFileFilter(postfix,
      Catalog.getCatalog().getString("Picture File"));
}
