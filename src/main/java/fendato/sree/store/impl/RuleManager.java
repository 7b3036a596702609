package fendato.sree.store.impl;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.store.ArchiveRule;
import fendato.sree.store.ReportArchive;
import fendato.util.DataChangeEvent;
import fendato.util.DataChangeListener;
import fendato.util.DataChangeListenerManager;
import fendato.util.DataSpace;
import fendato.util.Tool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Rule manager maintains report archive rules in the report archive.
 * The rules are sored in an XML file which is loaded when RuleManager
 * is instantiated.
 */
public class RuleManager {
   /**
    * Index file name.
    */
   public static final String RULE_INDEX="ruleindex.xml";

   public static final String RULE_INDEX_BACKUP = "ruleindex.xml.backup";

   /**
    * Constructor.
    */
   public RuleManager(ReportArchive archive) {
      // The working directory comes from report.archive.root and falls back to ".".
      this(archive,
         SreeEnv.getPath("report.archive.root", "."));
   }

   /**
    * Constructor.
    */
   public RuleManager(ReportArchive archive, String workingDir) {
      this.archive = archive;
      this.workingDir = workingDir;
      this.indexfile = RULE_INDEX;
      this.backupfile = RULE_INDEX_BACKUP;

      try {
         // Load failures are only logged, leaving whatever rules were read. The index is rewritten
         // only when validation actually dropped entries.
         load();

         // load might broken the index file if archive is not mounted
         // if index file was broken, it can't recover too
         // the index file must be validated if it loaded success
         // and the valid index file will be never loaded more then once
         if(validate()) {
            save();
         }
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
      }
   }

   /**
    * Add an entry to the rule list. If the rule already existed, the
    * rule will be updated to the new value.
    * @param entry name of the entry to add.
    * @param rule rule assigned to the entry.
    */
   public synchronized void add(String entry, ArchiveRule rule) {
      // A null rule removes the entry instead of storing null.
      if(rule == null) {
         ruleMap.remove(entry);
      }
      else {
         ruleMap.put(entry, rule);
      }
   }

   /**
    * Get the rule for the specified entry.
    * @return the rule for the specified entry.
    */
   public synchronized ArchiveRule get(String entry) {
      return (ArchiveRule) ruleMap.get(entry);
   }

   /**
    * Get the list of rule paths.
    * @return the list of paths with rules.
    */
   public synchronized String[] getPaths() {
      List paths = new ArrayList(ruleMap.keySet());
      String[] arr = new String[paths.size()];
      
      for(int i = 0; i < paths.size(); i++) {
         arr[i] = (String) paths.get(i);
      }

      return arr;
   }

   /**
    * Check if the rule has a rule for the specified entry.
    * @return true if the entry is in the list, false otherwise.
    */
   public synchronized boolean contains(String entry) {
      return ruleMap.containsKey(entry);
   }

   /**
    * Remove a rule from the list.
    * @param entry entry to remove.
    */
   public synchronized void remove(String entry) {
      ruleMap.remove(entry);
   }

   /**
    * Rename a rule.
    * @param oldname old entry name.
    * @param newname new entry name.
    */
   public synchronized void rename(String oldname, String newname) {
      // Nothing happens if oldname has no rule; an existing rule at newname is overwritten.
      Object r = ruleMap.remove(oldname);

      if(r != null) {
         ruleMap.put(newname, r);
      }
   }

   /**
    * Clear all items in the list.
    */
   public synchronized void clear() {
      ruleMap.clear();
   }

   /**
    * Save rule xml file to the disk.
    * @throws IOException if error occurs during writing.
    */
   public synchronized void save() throws IOException {
      // Saving has two phases. First the current index is copied to the backup. Then the new
      // content is written to a .tmp file and copied over the index. The backup therefore holds
      // the previous contents.
      DataSpace dspace = null;
      OutputStream out = null;
      InputStream in = null;

      try {
         dspace = DataSpace.getDataSpace();
         in = dspace.getInputStream(workingDir, indexfile);
         out = dspace.getOutputStream(workingDir, backupfile);

         // When no index exists yet, no backup is written.
         if(in != null && out != null) {
            Tool.fileCopy(in, out);
         }
      }
      catch(Exception e) {
         throw new IOException(e.toString());
      } finally {
         if(dspace != null) {
            if(in != null) {
               dspace.releaseInputStream(in);
            }

            if(out != null) {
               dspace.releaseOutputStream(out);
            }
         }

         in = null;
         out = null;
         dspace = null;
      }

      try {
         String tmpname = indexfile + ".tmp";
         dspace = DataSpace.getDataSpace();
   
         // The listener is detached while writing so this manager's own write does not trigger a
         // refresh.
         dmgr.removeChangeListener(dspace, workingDir, indexfile,
                                   changeListener);

         out = dspace.getOutputStream(workingDir, tmpname);
         save(out);
         dspace.releaseOutputStream(out);
         
         out = dspace.getOutputStream(workingDir, indexfile);
         in = dspace.getInputStream(workingDir, tmpname);

         if(in != null && out != null) {
            Tool.fileCopy(in, out);
         }
      }
      catch(Exception e) {
         throw new IOException(e.toString());
      } finally {
         if(dspace != null) {
            if(out != null) {
               dspace.releaseOutputStream(out);
            }

            if(in != null) {
               dspace.releaseInputStream(in);
            }

            // Re-registration runs even after a failure. Passing the current modification time
            // keeps this write from being reported as an outside change.
            long lastMod = dspace.getLastModified(workingDir, indexfile);

            dmgr.addChangeListener(dspace, workingDir, indexfile,
               changeListener, 6, lastMod);
         }
      }
   }

   /**
    * Save rule list to the output stream.
    * @param out output stream.
    * @throws IOException if error occurs during writing.
    */
   public synchronized void save(OutputStream out)
      throws IOException {
      // The given stream is closed on return.
      Iterator itr = ruleMap.keySet().iterator();

      try {
         PrintWriter writer =
            new PrintWriter(new OutputStreamWriter(out, "utf-8"));

         writer.print("<?xml version=\"1.0\"?>\n");
         writer.print("<rule>\n");
         writer.println("<Version>7.0</Version>");

         while(itr.hasNext()) {
            String entry = (String) itr.next();
            ArchiveRule rule = (ArchiveRule) ruleMap.get(entry);
            writer.print("<archive path=\"" + Tool.escape(entry) + "\">\n");

            if(rule != null) {
               rule.writeXML(writer);
            }

            writer.print("</archive>\n");
         }

         writer.print("</rule>\n");
         writer.close();
         out.close();
      }
      catch(Exception e) {
         throw new IOException(e.toString());
      }
   }

   /**
    * Validate whether the rules are correct. If any rules or contained
    * files are lost, the rule for the particular entry will be removed.
    * @return true if same rule removed, false otherwise.
    */
   public synchronized boolean validate() {
      // Iterates over a copy of the keys because entries are removed inside the loop.
      Iterator names = new ArrayList(ruleMap.keySet()).iterator();
      boolean changed = false;

      while(names.hasNext()) {
         String name = (String) names.next();

         // A rule survives if its path exists either as a file of any version or as a folder.
         if(!archive.fileExists(name, null) && !archive.folderExists(name)) {
            SreeLog.print("Unmount lost rule " + name + "!", SreeLog.WARNING);
            ruleMap.remove(name);
            changed = true;
         }
      }

      return changed;
   }

   /**
    * Refresh rule map.
    */
   private synchronized void refresh() {
      // load clears the map first, so a copy is taken to restore the old rules if reading fails.
      Map map = null;

      try {
         map = Tool.deepCloneMap(ruleMap);
         load();
      }
      catch(Exception e) {
         ruleMap = map;
         SreeLog.print(e, SreeLog.ERROR);
      }
   }

   /**
    * Load index.xml assigned by workingDir in constructor.
    * @throws Exception if index read failed.
    */
   private synchronized void load() throws Exception {
      Document indexdoc = null;
      DataSpace dspace = DataSpace.getDataSpace();

      // Loading replaces the in-memory rules rather than merging with them.
      clear();

      // With neither file present, an empty index is written and nothing is read.
      if(!dspace.exists(workingDir, indexfile) &&
         !dspace.exists(workingDir, backupfile)) 
      {
         save();
         return;
      }
      else if(!dspace.exists(workingDir, indexfile) &&
         dspace.exists(workingDir, backupfile))
      {
         InputStream in = null;
         OutputStream out = null;
         try {
            in = dspace.getInputStream(workingDir, backupfile);
            out = dspace.getOutputStream(workingDir, indexfile);

            Tool.fileCopy(in, out);
         }
         catch(Exception e) {
            SreeLog.print(e, SreeLog.ERROR);
            throw new IOException(backupfile + " exists, copy to " + indexfile
               + " fails...");
         }
         finally {
            if(in != null) {
               dspace.releaseInputStream(in);
            }

            if(out != null) {
               dspace.releaseOutputStream(out);
            }
         }
      }

      InputStream in = null;

      try {
         in = dspace.getInputStream(workingDir, indexfile);
         dmgr.addChangeListener(dspace, workingDir, indexfile, changeListener, 6);

         indexdoc = Tool.parseXML(in);
      }
      finally {
         dspace.releaseInputStream(in);
      }

      NodeList nlist = null;

      if(indexdoc != null) {
         nlist = indexdoc.getElementsByTagName("archive");
      }

      for(int i = 0 ; nlist != null && i < nlist.getLength(); i++) {
         Element element = (Element) nlist.item(i);
         String dir = Tool.getAttribute(element, "path");
         Tool.getAttribute(element, "folder");

         if(! (dir == null || dir.length() == 0) ) {
            NodeList ruleNodes = Tool.getChildNodesByTagName(element, "archiveRule");

            // load rule. if archive was lost, the rule will be removed in validate.
            if(ruleNodes.getLength() == 0) {
               SreeLog.print("Rule missing from rule file: " + dir, SreeLog.WARNING);
            }
            else {
               Element ruleElem = (Element) ruleNodes.item(0);
               add(dir, ArchiveRule.createArchiveRule(ruleElem));
            }
         }
         else {
            SreeLog.print("Name missing from rule file", SreeLog.WARNING);
         }
      }
   }

   /**
    * Change listerner for the index file.
    */
   private DataChangeListener changeListener = new DataChangeListener() {
      public void dataChanged(DataChangeEvent e) {
         SreeLog.print(e.toString(), SreeLog.TRACE);
         // Fired when the index file changes outside this manager, so rules are reread from disk.
         refresh();
      }
   };

   private ReportArchive archive;
   private String workingDir;
   private String indexfile;
   private String backupfile;
   private Map ruleMap = new HashMap();
   private DataChangeListenerManager dmgr = new DataChangeListenerManager();
}
