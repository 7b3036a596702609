/*
 * Updates schedule.xml in place after backing it up. Every Task gets an owner. The first Archive
 * under each of its Actions gets a remapped format code, an Archive/ path prefix, and its first
 * ArchiveRule swapped for a lower-case archiveRule element. If the backup reports failure, the
 * file is not touched.
 */
package fendato.sree.store.port;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * File storage 6.5 to 7.0 upgrade utility for scheduled tasks.
 */

public class Schedule6_5Transformer {
   public static final String SCHEDULE_FILE = "schedule.xml";
   public static final String SCHEDULE_FILE_BACKUP = "schedule.xml.old";

   public Schedule6_5Transformer(String dir) {
      workingDir = dir;
   }

   /**
    * Process the "schedule.xml" file.
    */
   public void process() throws Exception {
      NodeList elements = null;
      String file = workingDir + File.separator + SCHEDULE_FILE;

      if(!TransformerUtil.backup(file,
             workingDir + File.separator + SCHEDULE_FILE_BACKUP)) return;

      Document document = TransformerUtil.load(file);

      if(document != null) {
         elements = document.getElementsByTagName("Task");
      }

      for(int i=0; elements!=null && i<elements.getLength(); i++) {
         Element ele = (Element) elements.item(i);
         String owner = ele.getAttribute("owner");

         // Compares against the literal text "null", not a missing attribute. A missing owner
         // stays an empty string.
         if(owner.equals("null")) {
            owner = "admin";
         }

         ele.setAttribute("owner", owner);
         NodeList children = ele.getElementsByTagName("Action");

         // Actions are looked up among all descendants of the task, and for each one only its
         // first Archive descendant is converted.
         for(int j=0; children!=null && children.getLength() != 0 && j<children.getLength(); j++) {
            NodeList childrens = ((Element) ele.getElementsByTagName(
               "Action").item(j)).getElementsByTagName("Archive");

            if(childrens == null || childrens.getLength() == 0) {
               continue;
            }

            Element archive = (Element) childrens.item(0);
            String format = archive.getAttribute("format");

            // map old format codes to the new ones
            if(format.equals("1001")) {
               format = "9";
            }
            else if(format.equals("5")) {
               format = "7";
            }

            archive.setAttribute("format", format);

            String path = archive.getAttribute("path");

            // A path that already contains Archive/ anywhere is kept as is. For example,
            // reports/sales becomes Archive/reports/sales.
            if(path.indexOf("Archive/") < 0) {
               archive.setAttribute("path", "Archive/" + path);
            }

            childrens = archive.getElementsByTagName("ArchiveRule");

            if(childrens == null || childrens.getLength() == 0) {
               continue;
            }

            // ArchiveRule type
            Element rule = (Element) childrens.item(0);
            String type = rule.getAttribute("type");

            // Only the attributes for the rule type are copied. Any other type keeps just its type
            // attribute.
            Element newRule = document.createElement("archiveRule");
            newRule.setAttribute("type", type);

            if(type.equals("age")) {
               newRule.setAttribute("years", rule.getAttribute("years"));
               newRule.setAttribute("months", rule.getAttribute("months"));
               newRule.setAttribute("days", rule.getAttribute("days"));
            }
            else if(type.equals("date")) {
               newRule.setAttribute("date", rule.getAttribute("date"));
            }
            else if(type.equals("version")) {
               newRule.setAttribute("versions", rule.getAttribute("versions"));
             }

            // replaceChild needs the old rule to be a direct child of the Archive element, which
            // getElementsByTagName alone does not check.
            archive.replaceChild(newRule, rule);
          }
       }

       // Saved once, after all tasks have been updated in memory.
       TransformerUtil.save(file, document);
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

    private String workingDir = null;
 }
