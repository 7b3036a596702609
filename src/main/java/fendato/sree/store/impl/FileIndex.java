package fendato.sree.store.impl;

import fendato.sree.SreeLog;
import fendato.sree.store.VersionInfo;
import fendato.util.Tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The index of one archive folder, kept in the fileindex.xml of its
 * directory: the files and sub folders it holds, and the versions of each
 * file.
 * <pre>
 * &lt;index&gt;&lt;Version&gt;7.0&lt;/Version&gt;
 *   &lt;archive name="a.pdf" folder="false"&gt;&lt;versionInfo .../&gt;&lt;/archive&gt;
 *   &lt;archive name="sub" folder="true"&gt;&lt;/archive&gt;
 * &lt;/index&gt;</pre>
 */
public class FileIndex {
   /**
    * The name of the index file in a folder.
    */
   public static final String FILE_INDEX = "fileindex.xml";

   /**
    * Create the index of a folder directory.
    */
   public FileIndex(File dir) {
      this.dir = dir;
      this.file = new File(dir, FILE_INDEX);
   }

   /**
    * Check if the index exists and could be read (loading it when it changed
    * on disk).
    */
   public synchronized boolean isReady() {
      if(!file.isFile()) {
         return false;
      }

      if(file.lastModified() != loaded) {
         load();
      }

      return loaded != -1;
   }

   /**
    * Create the folder directory and an empty index.
    * @return true on success.
    */
   public synchronized boolean init() {
      try {
         dir.mkdirs();

         if(!file.isFile()) {
            entries.clear();
            save();
         }

         return isReady();
      }
      catch(IOException ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         return false;
      }
   }

   /**
    * Check if a name is a file of the folder.
    */
   public synchronized boolean isFile(String name) {
      Entry entry = getEntry(name);
      return entry != null && !entry.folder;
   }

   /**
    * Check if a name is a sub folder of the folder.
    */
   public synchronized boolean isFolder(String name) {
      Entry entry = getEntry(name);
      return entry != null && entry.folder;
   }

   /**
    * Check if the folder holds nothing.
    */
   public synchronized boolean isEmpty() {
      return entries.size() == 0;
   }

   /**
    * Add a file (with no versions) to the folder.
    */
   public synchronized void addFile(String name) {
      if(getEntry(name) == null) {
         entries.add(new Entry(name, false));
      }
   }

   /**
    * Add a sub folder to the folder.
    */
   public synchronized void addFolder(String name) {
      if(getEntry(name) == null) {
         entries.add(new Entry(name, true));
      }
   }

   /**
    * Get the names of the files of the folder.
    */
   public synchronized String[] getFiles() {
      return getNames(false);
   }

   /**
    * Get the names of the sub folders of the folder.
    */
   public synchronized String[] getFolders() {
      return getNames(true);
   }

   /**
    * Get the versions of a file.
    * @return the versions, none if the name is no file.
    */
   public synchronized VersionInfo[] getVersionInfo(String name) {
      Entry entry = getEntry(name);

      if(entry == null) {
         return new VersionInfo[0];
      }

      return (VersionInfo[]) entry.versions.toArray(new VersionInfo[entry.versions.size()]);
   }

   /**
    * Get a version of a file.
    * @param version the version, or null for the latest.
    * @return the version, or null if the file has no such version.
    */
   public synchronized VersionInfo getVersionInfo(String name, String version) {
      VersionInfo[] infos = getVersionInfo(name);

      if(version == null) {
         return infos.length == 0 ? null : infos[infos.length - 1];
      }

      for(int i = 0; i < infos.length; i++) {
         if(version.equals(infos[i].getVersion())) {
            return infos[i];
         }
      }

      return null;
   }

   /**
    * Set the versions of a file.
    */
   public synchronized void setVersionInfo(String name, VersionInfo[] infos) {
      Entry entry = getEntry(name);

      if(entry != null) {
         entry.versions.clear();

         for(int i = 0; infos != null && i < infos.length; i++) {
            entry.versions.add(infos[i]);
         }
      }
   }

   /**
    * Check if the latest version of a file is stored compressed.
    */
   public synchronized boolean isCompressed(String name) {
      VersionInfo info = getVersionInfo(name, null);
      return info != null && info.isCompressed();
   }

   /**
    * Check if a file or folder exists, or, if a version is given, if the file
    * has the version.
    */
   public synchronized boolean exists(String name, String version) {
      if(version == null) {
         return getEntry(name) != null;
      }

      return getVersionInfo(name, version) != null;
   }

   /**
    * Remove a version of a file, or a whole file or folder.
    * @param info the version, or null to remove the whole entry.
    * @return true if anything was removed.
    */
   public synchronized boolean remove(String name, VersionInfo info) {
      return remove(name, info == null ? null : info.getVersion());
   }

   /**
    * Remove a version of a file, or a whole file or folder. A file left with
    * no version is removed.
    * @param version the version, or null to remove the whole entry.
    * @return true if anything was removed.
    */
   public synchronized boolean remove(String name, String version) {
      Entry entry = getEntry(name);

      if(entry == null) {
         return false;
      }

      if(version == null) {
         entries.remove(entry);
         return true;
      }

      for(int i = 0; i < entry.versions.size(); i++) {
         VersionInfo info = (VersionInfo) entry.versions.get(i);

         if(version.equals(info.getVersion())) {
            entry.versions.remove(i);

            if(entry.versions.size() == 0) {
               entries.remove(entry);
            }

            return true;
         }
      }

      return false;
   }

   /**
    * Write the index to its file.
    */
   public synchronized void save() throws IOException {
      dir.mkdirs();
      File tmp = new File(dir, FILE_INDEX + ".tmp");
      PrintWriter writer = new PrintWriter(
         new OutputStreamWriter(new FileOutputStream(tmp), "UTF8"));

      writer.println("<?xml version=\"1.0\"?>");
      writer.println("<index>");
      writer.println("<Version>7.0</Version>");

      for(int i = 0; i < entries.size(); i++) {
         Entry entry = (Entry) entries.get(i);
         writer.println("<archive name=\"" + Tool.escape(entry.name) +
                        "\" folder=\"" + entry.folder + "\">");

         for(int j = 0; j < entry.versions.size(); j++) {
            ((VersionInfo) entry.versions.get(j)).writeXML(writer);
         }

         writer.println("</archive>");
      }

      writer.println("</index>");
      writer.close();

      if(writer.checkError()) {
         throw new IOException("Failed to write " + tmp);
      }

      file.delete();

      if(!tmp.renameTo(file)) {
         throw new IOException("Failed to write " + file);
      }

      loaded = file.lastModified();
   }

   /**
    * Read the index from its file.
    */
   private void load() {
      Vector list = new Vector();

      try {
         InputStream in = new FileInputStream(file);

         try {
            Document doc = Tool.parseXML(in);
            NodeList nodes = doc.getElementsByTagName("archive");

            for(int i = 0; i < nodes.getLength(); i++) {
               Element elem = (Element) nodes.item(i);
               Entry entry = new Entry(Tool.getAttribute(elem, "name"),
                  "true".equals(Tool.getAttribute(elem, "folder")));
               NodeList vnodes = Tool.getChildNodesByTagName(elem, "versionInfo");

               for(int j = 0; j < vnodes.getLength(); j++) {
                  VersionInfo info = new VersionInfo();
                  info.parseXML((Element) vnodes.item(j));
                  entry.versions.add(info);
               }

               list.add(entry);
            }
         }
         finally {
            in.close();
         }
      }
      catch(Exception ex) {
         SreeLog.print("Failed to read archive index " + file + ": " + ex, SreeLog.ERROR);
         loaded = -1;
         return;
      }

      entries = list;
      loaded = file.lastModified();
   }

   private String[] getNames(boolean folder) {
      Vector names = new Vector();

      for(int i = 0; i < entries.size(); i++) {
         Entry entry = (Entry) entries.get(i);

         if(entry.folder == folder) {
            names.add(entry.name);
         }
      }

      return (String[]) names.toArray(new String[names.size()]);
   }

   private Entry getEntry(String name) {
      for(int i = 0; i < entries.size(); i++) {
         Entry entry = (Entry) entries.get(i);

         if(entry.name.equals(name)) {
            return entry;
         }
      }

      return null;
   }

   /**
    * A file or folder of the index.
    */
   private static class Entry {
      Entry(String name, boolean folder) {
         this.name = name;
         this.folder = folder;
      }

      String name;
      boolean folder;
      Vector versions = new Vector(); // VersionInfo
   }

   private File dir;
   private File file;
   private long loaded = -1;
   private Vector entries = new Vector(); // Entry
}
