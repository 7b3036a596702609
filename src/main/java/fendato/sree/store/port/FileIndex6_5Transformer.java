/*
 * Rebuilds the 7.0 archive index files under the new repository root from a 6.5 report document,
 * and registers every archive folder as a Replet in repository.xml. process backs up the old index
 * and repository.xml. It seeds the top of the tree through processPath and then hands each Report
 * element to processReportElement. processPath walks a slash path one level at a time: each
 * level's fileindex.xml gets an entry for its child folder, and the registry gets a folder Replet.
 * processReportElement then writes the report's versionInfo entries into its folder's index
 * through save and writeXML. load creates any missing index file, so each step can read before it
 * writes.
 */
package fendato.sree.store.port;

import fendato.util.Tool;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Vector;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * File storage 6.5 to 7.0 upgrade utility for archive file indexes.
 */

public class FileIndex6_5Transformer {
   /**
    * Create a new instance of FileIndex6_5Transformer.
    * @param sree the sree directory.
    * @param oroot old archive repository directory
    * @param nroot new archive repository directory
    */
   public FileIndex6_5Transformer(String sree, String oroot, String nroot) throws Exception {
      this.sree = sree;
      this.oroot = oroot;
      this.nroot = nroot;
   }

   /**
    * Process the report file.
    * @param reportDocument the document of report.
    */
   public void process(Document reportDocument) throws Exception {
      NodeList elements = null;
      // backups fileindex.xml
      String fileindex = oroot + File.separator + FILE_INDEX;

      // The result of this backup is ignored, so the index rebuild goes ahead even if no old
      // fileindex.xml was copied.
      TransformerUtil.backup(fileindex,
         oroot + File.separator + FILE_INDEX_BACKUP);

      // When the old and new roots are the same directory, the 6.5 index is removed. The nroot
      // index that load reads later is then created empty instead of being parsed from the old
      // file.
      if(oroot.equals(nroot)) {
         new File(fileindex).delete();
      }

      String cvsroot = sree + File.separator + REPOSITORY_XML;

      // If the repository.xml backup reports failure, nothing else runs. Otherwise
      // processPath("/Archive") seeds nroot/fileindex.xml with an Archive folder entry and
      // registers the Archive Replet.
      if(!TransformerUtil.backup(cvsroot,
         sree + File.separator + REPOSITORY_XML_BACKUP)) return;

      // create new and clean index
      // clean parents
      processPath("/Archive", false);

      // clean report folders
      if(reportDocument != null) {
         elements = reportDocument.getElementsByTagName("Report");
      }

      for(int i=0; elements!=null && i<elements.getLength(); i++) {
         processReportElement((Element) elements.item(i));
      }
   }

   /**
    * Update report element.
    */
   protected void processReportElement(Element report) throws Exception {
      String entry = report.getAttribute("name");

      // indexOf > 0 does not skip a name that starts with _rlinks. Only names containing it after
      // the first character are skipped.
      if(entry.indexOf("_rlinks") > 0) { // skip _rlinks
         return;
      }

      // DOM getAttribute returns an empty string for a missing attribute, so only the literal
      // value "true" sets these flags.
      boolean deleted = "true".equals(report.getAttribute("deleted"));
      boolean folder = "true".equals(report.getAttribute("folder"));

      NodeList versionInfos = report.getElementsByTagName("VersionInfo");
      // The first VersionInfo's type names the entry created before the loop. It is null only when
      // the report has no VersionInfo at all.
      String type = (versionInfos == null || versionInfos.getLength() == 0) ? null :
         ((Element) versionInfos.item(0)).getAttribute("type");

      // index files path
      String path = null;
      String file = null;

      // A report's entry goes into its parent folder's index, and a folder's into its own. For
      // example, report entry reports/sales gives path reports, so file becomes
      // nroot/Archive/reports/fileindex.xml. An entry with no slash maps to nroot/Archive.
      if(!folder) {
         path = (entry.lastIndexOf("/") < 0) ? null : entry.substring(0, entry.lastIndexOf("/"));
      }
      else {
         path = entry;
      }

      if(path == null) {
         path = nroot + File.separator + "Archive";
      }
      else {
         path = nroot + File.separator + "Archive" + File.separator + path;
      }

      file = path + File.separator + FILE_INDEX;

      new File(path).mkdirs();

      // After this prefix the entry always contains a slash, so the lastIndexOf-based substrings
      // below cannot fail. The prefix also matches the component layout and Replet names that
      // processPath builds.
      entry = "Archive/" + entry;

      if(folder) {
         // For a folder, the walk reaches the folder's own level, which lists the folder under its
         // parent and creates the folder's own index file.
         processPath(entry, deleted);
      }
      else {
         // report parent
         processPath(entry.substring(0, entry.lastIndexOf("/")), deleted);

         // index.xml
         Document document = load(file);
         String name = null;

         // Trace for entry Archive/reports/sales with type pdf: name is sales.pdf.
         if(type != null) {
            name = entry.substring(entry.lastIndexOf("/") + 1) + "." + type;
         }
         else {
            name = entry.substring(entry.lastIndexOf("/") + 1);
         }

         // Creating the entry before the loop means a report with no VersionInfo still appears in
         // its folder index, under its bare name.
         getArchive(document, name, "index", "archive").setAttribute(
            "folder", report.getAttribute("folder"));

         // Each VersionInfo is filed under the archive named for its own type. Different types
         // therefore produce separate entries, such as sales.pdf and sales.html.
         for(int i=0; versionInfos!=null && i<versionInfos.getLength(); i++) {
            Element versionInfo = (Element) versionInfos.item(i);
            type = versionInfo.getAttribute("type");

            if(type != null) {
               name = entry.substring(entry.lastIndexOf("/") + 1) + "." + type;
            }
            else {
               name = entry.substring(entry.lastIndexOf("/") + 1);
            }

            // version info
            Element version = document.createElement("versionInfo");
            // The VersionInfo text content becomes the body of the new versionInfo element,
            // wrapped as CDATA.
            CDATASection cdata = document.createCDATASection(TransformerUtil.getValue(versionInfo, true, false));

            version.setAttribute("version", versionInfo.getAttribute("version"));
            version.setAttribute("type", versionInfo.getAttribute("type"));
            version.setAttribute("date", versionInfo.getAttribute("date"));
            version.appendChild(cdata);

            // cache
            Element archive = getArchive(document, name, "index", "archive");

            archive.setAttribute("folder", report.getAttribute("folder"));
            archive.appendChild(version);
         }

         // save report index
         File target = new File(file);

         // The whole index is rewritten through writeXML, which also closes this stream.
         save(new FileOutputStream(target), document);
      }
   }

   /**
    * Clean and process a path
    */
   protected void processPath(String path, boolean deleted) throws Exception {
      // split keeps empty components, so "/Archive" gives ["", "Archive"]. The empty first
      // component maps to the root index nroot/fileindex.xml.
      String[] files = split(path, '/');
      String prefix = "Archive";
      String infile = sree + File.separator + REPOSITORY_XML;
      // repository.xml is loaded once per call, Replets are added in memory, and the file is
      // written once at the end.
      Document f = load(infile);

      // Trace for "Archive/reports". At i=0, nroot/Archive/fileindex.xml gains child reports and
      // Replet Archive/reports is registered. At i=1, nroot/Archive/reports/fileindex.xml is
      // loaded, created empty if missing, and the loop stops.
      for(int i=0; i<files.length; i++) {
         String xml = null;

         if(files[i].equals("")) {
            xml = nroot + File.separator + FILE_INDEX;
         }
         else {
            xml = files[0];

            for(int j=1; j<=i; j++) {
               xml += File.separator + files[j];
            }

            xml = nroot + File.separator + xml + File.separator + FILE_INDEX;
         }

         // Loading happens before the break, so the deepest level's index file exists even when it
         // has no children yet.
         Document doc = load(xml);

         if(i == files.length - 1) {
            break;
         }

         String name = files[i + 1];

         // The exists check stops sibling reports that share a parent from adding duplicate child
         // entries.
         if(!exists(doc, name, "index", "archive")) {
            // created child element
            Element element = doc.createElement("archive");

            element.setAttribute("name", name);
            element.setAttribute("folder", "true");
            ((Element) doc.getElementsByTagName("index").item(0)).appendChild(element);
            // Each level's document is discarded after its iteration, so it is written out right
            // away.
            TransformerUtil.save(xml, doc);
         }

         // register parent element
         if(!files[i].equals("")) {
            // With an empty first component the prefix stays Archive, because the child at that
            // level is Archive itself.
            prefix = prefix + "/" + files[i + 1];
         }

         // manage nodes's children
         if(!exists(f, prefix, "Registry", "Replet") && !deleted) {
            Element replet = f.createElement("Replet");
            replet.setAttribute("name", prefix);
            replet.setAttribute("folder", "true");

            Text node = f.createTextNode("\n");

            // replet node
            replet.appendChild(node);

            // register node
            Element registry = (Element) f.getElementsByTagName("Registry").item(0);
            registry.appendChild(replet);
            registry.appendChild(f.createTextNode("\n"));
         }
      }

      TransformerUtil.save(infile, f);
   }

   /**
    * Get an archive element for the entry file name.
    */
   protected Element getArchive(Document document, String name,
                                String parent, String child) {
      // Only the first parent element is searched, but every descendant named child is checked,
      // and the first name match wins. A new element is created under the name archive.
      Element node = (Element) document.getElementsByTagName(parent).item(0);
      NodeList archives = (node == null) ? null : node.getElementsByTagName(child);

      for(int i=0; archives != null && i<archives.getLength(); i++) {
         Element e = (Element) archives.item(i);

         if(name.equals(e.getAttribute("name"))) {
            return e;
         }
      }

      // no found, create one
      node = document.createElement("archive");
      node.setAttribute("name", name);
      ((Element) document.getElementsByTagName(parent).item(0)).appendChild(node);

      return node;
   }

  /**
   * Check if an archive element for the entry file name exists.
   */
   protected boolean exists(Document document, String name, String parent,
                            String child) {
      // Same lookup as getArchive without creating anything. It returns false when the document
      // has no parent element.
      Element node = (Element) document.getElementsByTagName(parent).item(0);
      NodeList archives = (node == null) ? null : node.getElementsByTagName(child);

      for(int i=0; archives != null && i<archives.getLength(); i++) {
         Element e = (Element) archives.item(i);

         if(name.equals(e.getAttribute("name"))) {
            return true;
         }
      }

      return false;
   }

   /**
    * Write xml content to the output stream.
    * @param writer <tt>PrintWriter</tt>.
    * @param root   <tt>Document</tt>  root element.
    */
   protected void writeXML(PrintWriter writer, Document root) throws IOException {
      // The output is rebuilt from archive and versionInfo elements only. Other nodes, including a
      // Version element read back from an earlier save, are not copied, so rewriting never
      // duplicates Version.
      writer.print("<?xml version=\"1.0\"?>\n");
      writer.print("<index>\n");
      writer.println("<Version> 7.0 </Version>");

      NodeList archives = ((Element)root.getElementsByTagName("index")
         .item(0)).getElementsByTagName("archive");

      for(int i=0; i<archives.getLength(); i++) {
         Element element = (Element) archives.item(i);
         writer.print("<archive name=\"" +
            Tool.escape(element.getAttribute("name")) + "\" folder=\"" +
            Tool.escape(element.getAttribute("folder")));
         writer.print("\">\n");

         NodeList versionInfos = element.getElementsByTagName("versionInfo");

         for(int j=0; j<versionInfos.getLength(); j++) {
            Element versionInfo = (Element) versionInfos.item(j);
            writer.print("<versionInfo version=\"" +
               Tool.escape(versionInfo.getAttribute("version")) + "\"");

            if(versionInfo.getAttribute("type") != null) {
               writer.print(" type=\"" + Tool.escape(versionInfo.getAttribute("type"))+"\"");
            }

            writer.print(" date=\"" + Tool.escape(versionInfo.getAttribute("date")) + "\">");

            String value = TransformerUtil.getValue(versionInfo, true, false);

            if(value != null) {
               // A value containing the CDATA terminator is split across two sections so the
               // section does not end early. For example, a]]>b is written as
               // <![CDATA[a]]]]><![CDATA[>b]]>, which parses back as a]]>b.
               writer.print("<![CDATA[" + value.replace("]]>", "]]]]><![CDATA[>") + "]]>");
            }
            else {
               writer.print("<![CDATA[]]>");
            }

            writer.println("</versionInfo>");
         }

         writer.print("</archive>\n");
      }

      writer.print("</index>\n");
      // Closing the PrintWriter also closes the stream it wraps.
      writer.close();
   }

   /**
    * Load the xml file.
    * @param path <tt>path</tt> of xml file.
    * @return <tt>Document</tt> object.
    */
   protected Document load(String path) throws IOException {
      InputStream fis = null;
      File xml = new File(path);
      // Parent directories are created first, so opening a FileOutputStream works for index files
      // in new, deeply nested folders.
      xml.getParentFile().mkdirs();

      // A missing file is replaced by an empty index root, so getArchive and processPath always
      // have an index element to append to.
      if(!xml.exists()) { // create a new one
         OutputStream output = new FileOutputStream(xml);
         PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, "UTF8"));
         writer.print("<?xml version=\"1.0\"?>\n");
         writer.print("<index>\n</index>");
         writer.close();
         output.close();
      }

      fis = new FileInputStream(xml);

      if(fis != null) {
         fis = new BufferedInputStream(fis);
      }

      try {
         return TransformerUtil.parseXML(fis);
      }
      catch(Exception ex) {
         // A file that fails to parse raises an IOException carrying the cause.
         throw new IOException("Failed to parse " + path, ex);
      }
   }

   /**
    * Save xml to an output stream.
    * @param row the output stream.
    * @param root the xml document.
    */
   protected synchronized void save(OutputStream row, Document root)
      throws IOException {
      // Encodes in UTF-8 to match the files created by load.
      writeXML(new PrintWriter(new OutputStreamWriter(row, "UTF8")), root);
      row.close();
   }

   /**
    * Split a string into string array.
    */
   public static String[] split(String str, char delim) {
      // A null or empty string gives an empty array, so processPath then only rewrites
      // repository.xml.
      if(str == null || str.length() == 0) {
         return new String[0];
      }

      int idx;
      Vector list = new Vector();

      // Empty fields are kept, including a trailing one. For example, "a//b" gives [a, "", b] and
      // "a/" gives [a, ""].
      while((idx = str.indexOf(delim)) >= 0) {
         list.addElement(str.substring(0, idx));
         str = str.substring(idx + 1);
      }

      list.addElement(str);
      String[] result = new String[list.size()];
      list.copyInto(result);

      return result;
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
    * File names resolved against oroot, nroot or the sree directory.
    */
   public static final String FILE_INDEX = "fileindex.xml";
   public static final String FILE_INDEX_BACKUP = "fileindex.xml.old";
   public static final String REPOSITORY_XML = "repository.xml";
   public static final String REPOSITORY_XML_BACKUP = "repository.xml.old";

   /**
    * Directories set by the constructor: oroot holds the 6.5 files to back up, sree holds
    * repository.xml, and nroot receives the rebuilt indexes.
    */
   private String oroot = null;
   private String sree = null;
   private String nroot = null;
}
