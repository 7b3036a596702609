/*
 * Groups several versioned archive entries that share one path into a single folder-like entry.
 * Its type value 12 keeps the archive bit that ArchiveEntry checks for, and it always reports
 * itself as versioned and composite. The sub-entries are written as nested XML inside an entries
 * element and, when read back, rebuilt as ArchiveEntry objects with this entry's path and owner;
 * its file type is taken from the first sub-entry.
 */
package fendato.sree;

import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This archive entry is used to manage archive sub-entries.
 *
 */
public class CompositeArchiveEntry extends ArchiveEntry implements FolderEntry {
   public CompositeArchiveEntry(String path) {
      this(path, null);
   }

   public CompositeArchiveEntry(String path, String owner) {
      super(path, 12, owner);
   }

   public boolean supportsOperation(int perm) {
      // Unlike a plain versioned entry, permission 1 is always allowed here and 2 only checks
      // ownership.
      if(perm == 1) {
         return true;
      }
      else if(perm == 2) {
         return !isMyReport();
      }

      return (perm == 3);
   }

   public void setVersionedArchive(boolean versioned) {
      throw new RuntimeException("Unsupported method is called!");
   }

   public boolean isVersionedArchive() {
      return true;
   }

   public void setArchiveEntries(ArchiveEntry[] entries) {
      // A null or empty array is refused, and every entry must share this path and be versioned.
      if(entries == null || entries.length == 0) {
         throw new RuntimeException("Invalid entry array found!");
      }

      for(int i = 0; i < entries.length; i++) {
         if(!getPath().equals(entries[i].getPath())) {
            throw new RuntimeException("Path should be the same!");
         }

         if(!entries[i].isVersionedArchive()) {
            throw new RuntimeException("Sub entry should be versioned!");
         }
      }

      this.entries = entries;
   }

   public ArchiveEntry[] getArchiveEntries() {
      return entries;
   }

   public boolean isCompositeArchive() {
      return true;
   }

   public String getFileType() {
      // Null until sub-entries exist; otherwise the first one's type stands for the group.
      return entries == null || entries.length == 0 ?
         null : entries[0].getFileType();
   }

   public void writeContents(PrintWriter writer) {
      super.writeContents(writer);

      if(entries != null && entries.length > 0) {
         writer.print("<entries>");

         for(int i = 0; i < entries.length; i++) {
            entries[i].writeXML(writer);
         }

         writer.print("</entries>");
      }
   }

   public void parseContents(Element elem) throws Exception {
      super.parseContents(elem);

      if(Tool.getChildNodeByTagName(elem, "entries") == null) {
         return;
      }

      NodeList list = Tool.getChildNodesByTagName(
         Tool.getChildNodeByTagName(elem, "entries"), "entry");
      entries = new ArchiveEntry[list.getLength()];

      for(int i = 0; i < entries.length; i++) {
         Element entryElem = (Element) list.item(i);
         // Each sub-entry starts with this entry's path and owner before its own XML is parsed
         // into it.
         entries[i] = new ArchiveEntry(getPath(), getOwner());
         entries[i].parseXML(entryElem);
      }
   }

   private ArchiveEntry[] entries;
}
