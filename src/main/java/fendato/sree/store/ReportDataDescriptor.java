/*
 * Keeps a registry of the report file kinds the archive can store, keyed both by file type
 * extension and by numeric export format, and answers lookups against it. Every public lookup
 * except isReportDataFolder first calls initDescriptorList, which on first use registers three
 * built-in kinds and then one for each exporter in builder.xml that declares report data. The
 * registry is static state shared by all callers and built once under a class lock. The
 * descriptors array is assigned last, so a non-null array means both maps are already filled.
 */
package fendato.sree.store;

import fendato.report.io.Builder;
import fendato.sree.SreeLog;
import fendato.util.Tool;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Describe files that can be stored in the report archive.
 *
 */
public class ReportDataDescriptor implements Serializable {
   /**
    * Returns the shared array itself. It holds the xgm entry and the builder.xml entries, but not
    * srb or xsr, which are only put in the maps.
    */
   public static ReportDataDescriptor[] getDescriptors() {
      initDescriptorList();
      return descriptors;
   }

   /**
    * Get file type after report format changed.
    */
   public static String getFileType(int format) {
      initDescriptorList();
      ReportDataDescriptor descriptor = null;
      descriptor = (ReportDataDescriptor) formatMap.get(new Integer(format));

      if(descriptor != null) {
         return descriptor.type;
      }

      // Unknown formats throw here, whereas getDescriptor returns null for an unknown type.
      throw new RuntimeException("Unsupported format found: " + format);
   }

   /**
    * Get the descriptor by type.
    */
   public static ReportDataDescriptor getDescriptor(String type) {
      initDescriptorList();
      return (ReportDataDescriptor) descriptorMap.get(type);
   }

   /**
    * Test if a file name is report data.
    */
   public static boolean isReportDataFile(String filename) {
      // The extension is taken after the last dot; for "sales.xgm.zip" the first pass gives "zip",
      // so the search moves back to the previous dot and tests "xgm".
      int idx = filename.lastIndexOf(".");

      if(idx == -1) {
         return false;
      }

      String str = filename.substring(idx + 1);

      if(str.equals("zip")) {
         // With idx at 0, as in ".zip", the search starts at -1 and finds nothing, so the name is
         // rejected.
         int idx2 = filename.lastIndexOf(".", idx - 1);

         if(idx2 == -1) {
            return false;
         }

         str = filename.substring(idx2 + 1, idx);
      }

      ReportDataDescriptor[] descs = getDescriptors();

      for(int i = 0; i < descs.length; i++) {
         if(str.equals(descs[i].type)) {
            return true;
         }
      }

      // srb and xsr are tested by name because they are left out of the descriptors array.
      return str.equals("srb") || str.equals("xsr");
   }

   /**
    * Test if a folder is report data folder.
    */
   public static boolean isReportDataFolder(String folder) {
      // A "cvs" folder in any letter case is excluded, as is any folder whose name ends in
      // "_archive_"; every other folder counts.
      if(folder.equalsIgnoreCase("cvs")) {
         return false;
      }

      if(folder.endsWith("_archive_")) {
         return false;
      }

      return true;
   }

   /**
    * Create a report data descriptor.
    */
   public ReportDataDescriptor(String label, String type, int format,
                               boolean compressed, String icon,
                               boolean visible)
   {
      this.label = label;
      this.type = type;
      this.format = format;
      this.compressed = compressed;
      this.visible = visible;

      if(icon != null) {
         this.icon = new ImageIcon(
            Tool.getImage(null, icon));
         // Keeps only the part after the last "/", so "/fendato/sree/web/images/filepage.gif"
         // gives "filepage.gif". A name with no "/" is kept whole.
         this.iconName = icon.substring(icon.lastIndexOf("/") + 1);
      }
      else {
         this.icon = null;
         this.iconName = null;
      }
   }

   /**
    * Get string representation of this object.
    */
   public String toString() {
      return label;
   }

   private static void initDescriptorList() {
      // Double-checked locking: the unlocked test skips the lock once the array is set, and the
      // second test stops two threads from both building the registry.
      if(descriptors == null) {
         synchronized(ReportDataDescriptor.class) {
            if(descriptors == null) {
               HashMap refs = new HashMap();
               ArrayList descs = new ArrayList();

               // The maps are replaced before descriptors is assigned, so readers that wait on
               // descriptors only see them once they are complete.
               formatMap = new HashMap();
               descriptorMap = new HashMap();

               // add default formats
               int fmt = 1002;
               String label = Builder.getFormatString(fmt);
               String type = "xgm";
               ReportDataDescriptor desc = new ReportDataDescriptor(
                  label, type, fmt, true,
                  "/fendato/sree/web/images/filereport.gif",
                  true);
               // Only this default goes into the list, so srb and xsr can be found by format or
               // type but never appear in getDescriptors.
               descs.add(desc);
               formatMap.put(new Integer(fmt), desc);
               descriptorMap.put(type, desc);

               fmt = 2001;
               label = Builder.getFormatString(fmt);
               type = "srb";
               desc = new ReportDataDescriptor(
                  label, type, fmt, true,
                  "/fendato/sree/web/images/filepage.gif",
                  true);
               formatMap.put(new Integer(fmt), desc);
               descriptorMap.put(type, desc);

               fmt = 2;
               label = Builder.getFormatString(fmt);
               type = "xsr";
               desc = new ReportDataDescriptor(null, type, fmt, false,
                  "/fendato/sree/web/images/filepage.gif", true);
               formatMap.put(new Integer(fmt), desc);
               descriptorMap.put(type, desc);

               // An exception while reading builder.xml is logged and ends the scan, keeping the
               // defaults and any exporters already registered.
               try {
                  // add formats from builder.xml
                  InputStream input = ReportDataDescriptor.class.
                     getResourceAsStream("/fendato/report/io/builder.xml");
                  Element root = Tool.parseXML(input).getDocumentElement();
                  NodeList nodes = Tool.getChildNodesByTagName(root,
                     "exporter");
                  Element exporter;

                  for(int i = 0; i < nodes.getLength(); i++) {
                     exporter = (Element) nodes.item(i);
                     Element rdNode = Tool.getChildNodeByTagName(exporter,
                        "reportData");

                     if(rdNode == null) {
                        continue;
                     }

                     // A missing or non-numeric formatId throws here and stops the scan through
                     // the catch below.
                     int format = Integer.parseInt(Tool.getAttribute(exporter,
                        "formatId"));
                     // A missing visible attribute counts as visible; only the literal "false"
                     // hides the format.
                     boolean visible = !"false".equals(Tool.getAttribute(
                                                          exporter, "visible"));
                     label = Builder.getFormatString(format);
                     type = Tool.getAttribute(rdNode, "type");
                     boolean compressed = "true".equals(Tool.getAttribute(rdNode,
                                                   "compressed"));
                     Element iconNode = Tool.getChildNodeByTagName(rdNode,
                        "icon");
                     String icon = null;

                     if(iconNode != null) {
                        icon = Tool.getValue(iconNode);
                     }

                     // register a descriptor for exporters declaring a type
                     if(type != null) {
                        desc = new ReportDataDescriptor(label, type, format,
                           compressed, icon, visible);

                        descs.add(desc);
                        formatMap.put(new Integer(format), desc);
                        descriptorMap.put(type, desc);

                        NodeList nl = Tool.getChildNodesByTagName(exporter,
                                                                  "supplementalId");
                        Element elem;

                        for(int j = 0; j < nl.getLength(); j++) {
                           elem = ((Element) nl.item(j));
                           String sid = Tool.getAttribute(elem, "formatId");
                           // Each supplementalId adds another format number that resolves to this
                           // same descriptor.
                           formatMap.put(Integer.valueOf(sid), desc);
                        }
                     }

                     // store refid, resolve at below
                     String refid = Tool.getAttribute(rdNode, "refid");

                     if(refid != null) {
                        refs.put(new Integer(format), Integer.valueOf(refid));
                     }
                  }
               }
               catch(Exception ex) {
                  SreeLog.print(ex, SreeLog.ERROR);
               }

               ReportDataDescriptor[] arr = new ReportDataDescriptor[descs.size()];
               descs.toArray(arr);

               // resolve references
               for(Iterator itr = refs.keySet().iterator(); itr.hasNext();) {
                  Object ref = itr.next();
                  Object refed = refs.get(ref);
                  formatMap.put(ref, formatMap.get(refed));
               }

               descriptors = arr;
            }
         }
      }
   }

   public final String label;
   public final String type;
   public final int format;
   public final boolean compressed;
   public final Icon icon;
   public final String iconName;
   public final boolean visible;
   /**
    * Volatile so that a thread seeing a non-null array also sees the maps filled before it was
    * assigned.
    */
   private static volatile ReportDataDescriptor[] descriptors;
   private static HashMap formatMap;
   private static HashMap descriptorMap;
}
