package fendato.sree.store.port;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Adds the folders and versions marked deleted in the previous index to the trash index under the
 * new root, then rewrites that index in the 7.0 format.
 */
public class Trash6_5Transformer {
   public static final String TRASH_FILE = "trashindex.xml";
   public static final String TRASH_FILE_BACKUP = "trashindex.xml.old";

   public Trash6_5Transformer(String oroot, String nroot) {
      this.oroot = oroot;
      this.nroot = nroot;
   }

   /**
    * Do the migration process.
    */
   public void process(Document recindex) throws Exception {
      NodeList previndex = null;
      // The old index is backed up before the new one is read or written.
      TransformerUtil.backup(oroot + File.separator + TRASH_FILE,
                            oroot + File.separator + TRASH_FILE_BACKUP);
      String pnt = nroot + File.separator + TRASH_FILE;
      // The new root must exist before load can create an empty index there.
      new File(nroot).mkdirs();

      trashdoc = load(pnt);
      // The loaded document must hold a trashcan element; all new entries are appended to it.
      trashroot = (Element) trashdoc.getElementsByTagName("trashcan").item(0);
      // get the previous version index
      if(recindex != null) {
         previndex = recindex.getElementsByTagName("Report");
      }

      // With a null previous index nothing is added, but the existing trash index is still
      // rewritten.
      for(int i = 0; previndex != null && i < previndex.getLength(); i++) {
         processReportElement((Element) previndex.item(i));
      }

      File file = new File(pnt);
      OutputStream out = new FileOutputStream(file);
      save(out, trashdoc);
   }

   /**
    * Add the deleted folder or deleted versions of a report element to the
    * trash index, unless they are already there.
    */
   private void processReportElement(Element prev) throws Exception {
      String path = prev.getAttribute("name");
      String isFolder = prev.getAttribute("folder");
      
      if(path.indexOf("_rlinks") > 0) {
         return;
      }

      // Only an explicit "true" counts as a folder; any other value is treated as a report with
      // versions.
      if("true".equals(isFolder)) {
         // ignore the element if it's not deleted
         if(!"true".equals(prev.getAttribute("deleted"))) {
            return;
         }

         // check if it has existed in trash
         String cpath = "Archive/" + path;

         // Entries already in the trash are not added again, so rerunning the migration adds no
         // duplicates.
         if(exists(cpath)) {
            return;
         }

         Element elem = trashdoc.createElement("archive");
         elem.setAttribute("path", cpath);
         elem.setAttribute("folder", prev.getAttribute("folder"));
         trashroot.appendChild(elem);
      }
      else {
         // check each VersionInfo
         NodeList vinfos = prev.getElementsByTagName("VersionInfo");

         for(int i = 0; vinfos != null && i < vinfos.getLength(); i++) {
            Element vinfo = (Element) vinfos.item(i);

            // check if deleted
            if(!"true".equals(vinfo.getAttribute("deleted"))) {
               continue;
            }

            String vtype = vinfo.getAttribute("type");
            String cpath = "Archive/" + path + "." + vtype;

            // if it has existed in trash, return
            if(exists(cpath, vinfo.getAttribute("version"))){
               // Only this version is skipped; later deleted versions are still checked.
               continue;
            }

            // if not push it into trash repository
            Element elem = trashdoc.createElement("archive");
            elem.setAttribute("path", cpath);
            elem.setAttribute("folder", prev.getAttribute("folder"));
            elem.setAttribute("version", vinfo.getAttribute("version"));
            trashroot.appendChild(elem);
         }
      }
   }

   protected boolean exists(String path) {
      NodeList nl = trashroot.getElementsByTagName("archive");

      for(int i = 0; i < nl.getLength(); i++) {
         Element obj = (Element) nl.item(i);

         if(path.equals(obj.getAttribute("path"))) {
            return true;
         }
      }

      return false;
   }

   /**
    * Version entries match only when both path and version are equal; folder entries carry an
    * empty version.
    */
   protected boolean exists(String path, String version) {
      NodeList nl = trashroot.getElementsByTagName("archive");

      for(int i = 0; i < nl.getLength(); i++) {
         Element obj = (Element) nl.item(i);

         if(path.equals(obj.getAttribute("path")) &&
            version.equals(obj.getAttribute("version"))) {
            return true;
         }
      }

      return false;
   }

   /**
    * Write the xml data to output stream.
    */
   protected void writeXML(PrintWriter out, Document pdoc) throws IOException {
      out.print("<?xml version=\"1.0\"?>\n");
      out.print("<trashcan>\n");
      // The header always declares the next version, whatever the input held.
      out.println("<Version> 7.0 </Version>");
      Element trash = (Element) pdoc.
         getElementsByTagName("trashcan").item(0);
      NodeList nl = trash.getElementsByTagName("archive");
      int size = nl.getLength();

      for(int i = 0; i < size; i++) {
         Element elem = (Element) nl.item(i);
         out.print("<archive path=\"" + escape(elem.getAttribute("path")) + "\"");
         out.print(" folder=\"" + escape(elem.getAttribute("folder")) + "\"");

         // Folder entries have no version, so the attribute is written only when it is non-empty.
         if(elem.getAttribute("version") != null &&
            !elem.getAttribute("version").equals(""))
         {
            out.print(" version=\"" + escape(elem.getAttribute("version")) + "\"");
         }

         out.print(">\n");
         out.println("</archive>");
      }

      out.print("</trashcan>\n");
      // Closing the writer also closes the stream it wraps.
      out.close();
   }

   /**
    * Escape a value for use in an xml attribute.
    */
   private static String escape(String value) {
      // "&" must be replaced first; otherwise the entities added by the later replaces would be
      // escaped again, and "<" would end up as "&amp;lt;".
      return value.replace("&", "&amp;").replace("<", "&lt;")
         .replace(">", "&gt;").replace("\"", "&quot;");
   }

   /**
    * Load the trash repository index file.
    */
   protected Document load(String file) throws IOException {
      File rfile = new File(file);

      // A missing index is created as an empty trashcan in UTF-8, so the parse below always has a
      // file to read.
      if(!rfile.exists()) {
         OutputStream stream = new FileOutputStream(rfile);
         PrintWriter out = new PrintWriter(new OutputStreamWriter(stream, "UTF8"));
         out.print("<?xml version=\"1.0\"?>\n");
         out.print("<trashcan>\n</trashcan>");
         out.close();
         stream.close();
      }

      InputStream input = new FileInputStream(rfile);

      if(input != null) {
         input = new BufferedInputStream(input);
      }

      try {
         return TransformerUtil.parseXML(input);
      }
      catch(Exception ex) {
         // A parse failure is reported as an IOException that keeps its cause.
         throw new IOException("Failed to parse trash index: " + file, ex);
      }
   }

   /**
    * Save the trash index document into the output stream.
    */
   protected synchronized void save(OutputStream out, Document pdoc)
      throws IOException
   {
      OutputStream stream = out;
      // Written as UTF-8 to match the encoding load uses when it creates the file.
      PrintWriter writer = new PrintWriter(new OutputStreamWriter(stream,
                                                                  "UTF8"));
      writeXML(writer, pdoc);
      out.close();
   }

   /**
    * The format migrated from; getNextVersion gives the format written.
    */
   protected String getVersion() {
      return "6.5";
   }

   protected String getNextVersion() {
      return "7.0";
   }

   private String oroot = null;
   private String nroot = null;
   private Document trashdoc;
   private Element trashroot;
}
