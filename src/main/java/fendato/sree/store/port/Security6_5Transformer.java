/*
 * Rewrites resource names in acl.xml from the 6.5 _archive_ form into Archive/ paths. The file is
 * backed up first, and nothing is changed when the backup reports failure. Names without the
 * marker are written back unchanged, and the document is saved once at the end.
 */
package fendato.sree.store.port;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * File storage 6.5 to 7.0 upgrade utility for security settings.
 */

public class Security6_5Transformer {
   public static final String ACL_FILE = "acl.xml";
   public static final String ACL_FILE_BACKUP = "acl.xml.old";

   public Security6_5Transformer(String dir) {
      workingDir = dir;
   }

   /**
    * Process the "acl.xml" file.
    */
   public void process() throws Exception {
      NodeList elements = null;
      String file = workingDir + File.separator + ACL_FILE;

      if(!TransformerUtil.backup(file,
         workingDir + File.separator + ACL_FILE_BACKUP)) return;

      Document document = TransformerUtil.load(file);

      if(document != null) {
         elements = document.getElementsByTagName("Resource");
      }

      for(int i=0; elements!=null && i<elements.getLength(); i++) {
         Element ele = (Element) elements.item(i);
         String name = ele.getAttribute("name");
         String prefix = "_archive_";

         // Everything up to the end of the first _archive_ is dropped. For example,
         // _archive_reports/sales becomes Archive/reports/sales, and x_archive_y becomes
         // Archive/y.
         if(name.indexOf(prefix) >= 0) {
            name = "Archive/" + name.substring(name.indexOf("_archive_")+prefix.length());
         }

        ele.setAttribute("name", name);
      }

      TransformerUtil.save(file, document);
   }

  /**
   * Write xml content to the output stream.
   * @param writer <tt>PrintWriter</tt>.
   * @param root   <tt>Document</tt>  root element.
   */
   protected void writeXML(PrintWriter writer, Document root)
       throws IOException {
      // Emits a Registry of Resource elements carrying only the name and six permission
      // attributes. Missing attributes are written as empty strings, because DOM getAttribute
      // returns an empty string.
      writer.print("<?xml version=\"1.0\"?>\n");
      writer.print("<Registry>\n");
      writer.println("<Version> 7.0 </Version>");

      NodeList elements = root.getElementsByTagName("Resource");

      for(int i=0; i<elements.getLength(); i++) {
         Element ele = (Element) elements.item(i);
         writer.print("<Resource name=\"" + ele.getAttribute("name") + "\"");
         writer.print(" r.users=\"" + ele.getAttribute("r.users") + "\"");
         writer.print(" r.roles=\"" + ele.getAttribute("r.roles") + "\"");
         writer.print(" w.users=\"" + ele.getAttribute("w.users") + "\"");
         writer.print(" w.roles=\"" + ele.getAttribute("w.roles") + "\"");
         writer.print(" d.users=\"" + ele.getAttribute("d.users") + "\"");
         writer.print(" d.roles=\"" + ele.getAttribute("d.roles") + "\"");
         writer.print("/>\n");
      }

      writer.print("</Registry>\n");
      writer.close();
   }

   /**
    * Get the source version.
    */
   protected String getVersion() {
      return "6.5";
   }

   /**
    * Get the target version.
    */
   protected String getNextVersion() {
      return "7.0";
   }

   /**
    * Directory that holds acl.xml and receives its backup.
    */
   private String workingDir = null;
}
