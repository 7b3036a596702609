/*
 * Produces an XML tree of selectable images for a client, built from the configured image
 * directory and a fixed set of skin images. writeXML always writes a current-image entry first;
 * when the html.image.directory property names a directory, writeImageTree walks it recursively
 * and adds each gif, jpg or png file by its absolute path. A skin group with five fixed entries
 * follows. Parsing ignores its input, so the tree is output only and always rebuilt from the file
 * system.
 */
package fendato.analytic.adhoc.info;

import fendato.sree.SreeEnv;
import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.File;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Tree model that contains image information.
 */
public class ImageTreeModel implements XMLSerializable {
   /**
    * Write this object to an output stream in the form
    * of xml data.
    * @param writer print writer.
    */
   public void writeXML(PrintWriter writer) {
      String image_directory = SreeEnv.getProperty("html.image.directory");
      writer.write("<images>");

      // With no directory configured only the current-image placeholder is written, and the skin
      // group follows.
      if(image_directory==null) {
	 writer.write("<image label='" + Tool.escape(Catalog.getCatalog().getString(
			 "Current Image")) +"' data='_CURRENT_IMAGE_'/>");
      }
      else {
	 File directory = new File(image_directory);
	 writer.write("<image label='" + Tool.escape(catalog.getString(
	    "Current Image")) +"' data='_CURRENT_IMAGE_'/>");

	 // A configured path that is missing or is a plain file gives no directory node, only the
	 // placeholder.
	 if(directory.isDirectory()) {
	    writeImageTree(writer, directory);
	 }
      }

      // The skin entries carry a file name plus query-style flags; Tool.escape turns each
      // ampersand into an XML-safe form inside the data attribute.
      writer.print("<skin label='"+ Tool.escape(catalog.getString(
	 "Skin"))+"' data=''>");
      writer.write("<image label='" + Tool.escape(catalog.getString("Title"))
		   + "' data='" + Tool.escape("image_title.png&type=portal&style=false&theme=true") + "'/>");
      writer.write("<image label='" + Tool.escape(catalog.getString("Background1"))
		   + "' data='" + Tool.escape("image_background.png&type=portal&style=false&theme=true") + "'/>");
      writer.write("<image label='" + Tool.escape(catalog.getString("Background2"))
		   + "' data='" + Tool.escape("image_neuter1.png&type=portal&style=false&theme=false") + "'/>");
      writer.write("<image label='" + Tool.escape(catalog.getString("Background3"))
		   + "' data='" + Tool.escape("image_neuter2.png&type=portal&style=false&theme=false") + "'/>");
      writer.write("<image label='" + Tool.escape(catalog.getString("Background4"))
		   + "' data='" + Tool.escape("image_neuter3.png&type=portal&style=false&theme=false") + "'/>");
      writer.print("</skin>");

      writer.print("</images>");
   }

   /**
    * Write the image tree to the PrintWriter.
    * @param writer print writer.
    * @param directory the directory of the images.
    */
   private void writeImageTree(PrintWriter writer, File directory) {
      // Each directory becomes a node labelled with its own name; subdirectories nest inside it
      // through the recursive call, so the XML mirrors the folder structure.
      writer.print("<directory label='"+Tool.escape(directory.getName())+"' data=''>");
      // listFiles returns null when the directory cannot be read; the loop condition then writes
      // an empty node.
      File[] files = directory.listFiles();

      for(int i=0; files != null && i<files.length; i++) {
	 if(files[i].isDirectory()) {
	    writeImageTree(writer, files[i]);
	 }
	 else {
	    // The name is lowercased only for the extension test, so "A.PNG" matches while the label
	    // keeps the original case.
	    String name = files[i].getName().toLowerCase();

	    if(name.endsWith(".gif") || name.endsWith(".jpg") ||
	       name.endsWith(".png")) {
	       // Backslashes become forward slashes, so a Windows path such as C:\img\a.png is sent as
	       // C:/img/a.png.
	       String path = Tool.replaceAll(files[i].getAbsolutePath(),
					     "\\", "/");
	       writer.print("<image label='"+Tool.escape(files[i].getName())+
			    "' data='"+Tool.escape(path)+"'/>");
	    }
	 }
      }

      writer.print("</directory>");
   }

   /**
    * Change this object according to the XML element passed in.
    * @param xmlElement XML data.
    */
   public void parseXML(Element xmlElement) throws Exception {
      // ignore contents
   }

   /**
    * Catalog fetched once when the model is created, used for the translated labels.
    */
   private Catalog catalog = Catalog.getCatalog();
}
