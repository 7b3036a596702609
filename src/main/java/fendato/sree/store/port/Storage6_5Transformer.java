/*
 * Migrates archived reports from one storage to another, driven by an index document of Report
 * elements. The constructor picks CVS or file-system storage for both the old and the new
 * location. process walks each Report: folders are recreated in the new storage, and for file
 * reports each VersionInfo version is flattened, sorted, checked out of the old storage, copied
 * under the new root's Archive directory and added to the new storage. The revision the new
 * storage returns is written back into the caller's DOM in place.
 */
package fendato.sree.store.port;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Storage6_5Transformer {
   public Storage6_5Transformer(String storageType, String ccvsroot,
                             String croot, String ncvsroot, String nroot)
      throws Exception
   {
      // A null new CVS root or new root falls back to the current one.
      ncvsroot = (ncvsroot == null) ? ccvsroot : ncvsroot;
      nroot = (nroot == null) ? croot : nroot;
      nworkpath = nroot;

      // Any type other than "cvs", in any case, selects file-system storage for both sides.
      if(storageType.equalsIgnoreCase("cvs")) {
         ostorage = new CVSStorage(ccvsroot, croot);
         nstorage = new CVSStorage(ncvsroot, nroot);
      }
      else {
         ostorage = new FileSystemStorage(croot);
         nstorage = new FileSystemStorage(nroot);
      }
   }

   public void process(Document doc) {
      NodeList nl = doc.getElementsByTagName("Report");
      HashMap list = new HashMap();
      int len = nl.getLength();

      for(int i = 0; i < len; i++) {
         Element elem = ((Element) nl.item(i));
         String entry = elem.getAttribute("name");
         
         // Names containing "_rlinks" anywhere, even at the start, are skipped.
         if(entry.indexOf("_rlinks") != -1) {
            continue;
         }

         // Only the exact strings "true" and "false" are handled; any other or missing folder
         // attribute reaches the unknown-type branch.
         if("true".equals(elem.getAttribute("folder"))) {
            try {
               nstorage.addFolder("Archive/" + entry);
            }
            catch(IOException ex) {
               System.err.println("Storage: can not add folder" + entry +
                                  ex.toString());
            }
         }
         else if("false".equals(elem.getAttribute("folder"))) {
            NodeList nlist = elem.getElementsByTagName("VersionInfo");
            ArrayList lst = new ArrayList();
            int lsize = nlist.getLength();

            for(int l = 0; l < lsize; l++) {
               Element velem = ((Element) nlist.item(l));

               if(velem.getTagName().equals("VersionInfo")) {
                  // Versions are converted before sorting, so the comparator sees the flattened
                  // "1.n" form.
                  velem.setAttribute("version", getCvsVersion(velem
                     .getAttribute("version")));
                  lst.add(velem);
               }
            }

            // Ascending order adds older versions to the new storage before newer ones.
            Collections.sort(lst, compare);
            int llen = lst.size();

            for(int j = 0; j < llen; j++) {
               try {
                  String cpath = elem.getAttribute("path");
                  // Only the text after the last backslash is used: "a\\b\\c" gives "c", and a
                  // path with no backslash is used whole.
                  cpath = cpath.substring(cpath.lastIndexOf("\\") + 1);
                  Element velem = (Element) lst.get(j);
                  String ext = velem.getAttribute("type");
                  String ver = velem.getAttribute("version");
                  File file = ostorage.checkOutFile(cpath, ver);

                  if(file == null) {
                     System.err.println("Storage: can not get file "
                        + entry + " version " + ver);
                  }
                  else {
                     // Every version of an entry is staged at the same Archive/entry.ext file, so
                     // each copy overwrites the previous one before addFile.
                     File tfile = new File(nworkpath + File.separator +
                                           "Archive" + File.separator +
                                           entry + "." + ext);

                     if(tfile.getParentFile() != null) {
                        tfile.getParentFile().mkdirs();
                     }

                     tfile.createNewFile();
                     FileInputStream in = new FileInputStream(file);
                     FileOutputStream out = new FileOutputStream(tfile);
                     byte[] buf = new byte[4096];
                     int len2 = 0;

                     while((len2=in.read(buf)) > 0) {
                        out.write(buf, 0, len2);
                     }

                     out.flush();
                     out.close();
                     in.close();

                     String rev = nstorage.addFile("Archive/" + entry + "."
                                                   + ext);

                     // When addFile returns null, the VersionInfo is removed instead of getting a
                     // new version.
                     if(rev != null) {
                        velem.setAttribute("version", rev);
                     }
                     else {
                        elem.removeChild(velem);
                     }
                  }
               }
               catch(IOException ex) {
                  System.err.println("Storage: can not process file" + entry +
                                     ex.toString());
               }
            }
         }
         else {
            System.err.println("Storage: element" + entry + "unknown type");
         }

         System.out.println("storage process path: " + entry + " finished.");
      }
   }

   /**
    * Compares dotted versions segment by segment as integers, so "1.9" comes before "1.13"; when
    * one is a prefix of the other, the shorter sorts first, e.g. "1.2" before "1.2.1". A
    * non-numeric segment makes Integer.valueOf throw out of the sort.
    */
   private class CompareVersion implements Comparator {
      public int compare(Object o1, Object o2) {
         String v1 = ((Element) o1).getAttribute("version");
         String v2 = ((Element) o2).getAttribute("version");
         StringTokenizer tok1 = new StringTokenizer(v1, ".");
         StringTokenizer tok2 = new StringTokenizer(v2, ".");
         int len1 = tok1.countTokens();
         int len2 = tok2.countTokens();
         int min = len1 < len2 ? len1 : len2;

         for(int i = 0; i < min; i++) {
            String d1 = tok1.nextToken();
            String d2 = tok2.nextToken();
            int r = Integer.valueOf(d1).compareTo(Integer.valueOf(d2));

            if(r == 0) {
               continue;
            }
            else if(r < 0) {
               return -1;
            }
            else {
               return 1;
            }
         }

         return len1 > len2 ? 1 : (len1 < len2 ? -1 : 0);
      }
   }
   
   /**
    * Maps a.b to "1." + ((a - 1) * VERSION_STEP + b): "2.3" gives "1.13", and "1.0" stays "1.0".
    * Input with no dot or with more than one dot fails to parse, and the version is returned
    * unchanged.
    */
   private String getCvsVersion(String version){
      try {
         int base1 = Integer.parseInt(
            version.substring(0, version.indexOf(".")));
         int base2 = Integer.parseInt(version.substring(
            version.indexOf(".") + 1));
      
         return "1." + ((base1 - 1) * VERSION_STEP + base2);
      }
      catch(Exception e) {
         return version;
      }  
   }
   
   private Storage ostorage;
   private Storage nstorage;
   private String nworkpath;
   static final int VERSION_STEP = 10;
   private CompareVersion compare = new CompareVersion();
}
