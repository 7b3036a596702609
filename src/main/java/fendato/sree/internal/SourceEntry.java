package fendato.sree.internal;

import fendato.report.internal.binding.BindingTreeModel;
import fendato.report.internal.binding.SourceAttr;
import fendato.uql.asset.AssetEntry;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SourceEntry contains the basic information of a binding tree entry.
 */
public class SourceEntry implements HttpXMLSerializable, Serializable,
	Comparable {
   /**
    * Constructor.
    */
   public SourceEntry() {
      super();
   }

   /**
    * Constructor.
    * Use the entry object to get necessary information. Note that the
    * entry can be serialized when it's created.
    * However, only the basic data are kept:
    * a). the entry itself is transient.
    * b). all the entries, including sub entries.
    */
   public SourceEntry(BindingTreeModel.Entry entry) {
      // The live entry is kept only on this side. It is transient, so a serialized or parsed copy
      // has to rebuild it through getEntry.
      this.entry = entry;

      name = entry.getName();
      label = entry.getLabel();
      description = entry.getDescription();
      dataSource = entry.getDataSource();
      type = entry.getType();
      iconPath = entry.getIconPath();
      classname = entry.getClass().getName();

      // Only asset folders record an asset identifier. getEntry needs it to recreate an
      // AssetFolder.
      if(entry instanceof BindingTreeModel.AssetFolder) {
	 asset = ((BindingTreeModel.AssetFolder) entry).getAssetEntry().toIdentifier();
      }
   }

   public void setRequested(boolean r) {
      this.requested = r;
   }

   /**
    * Get the binding tree model entry from the source entry.
    * Note that, the entry in cloned source is product in this way:
    * a) same as orignal if for folders.
    * b) only the name, data source and type are kept if for fields.
    */
   public BindingTreeModel.Entry getEntry(BindingTreeModel model) {
      // An entry built from a live tree entry returns that same object. The code below runs only
      // for copies that were deserialized or parsed.
      if(entry != null) {
	 return entry;
      }

      BindingTreeModel.Entry entry = null;

      // A type of -1 marks a folder. parseXML also produces -1 when the type attribute is missing.
      if(type == -1) {
	 // Folders are matched by the inner-class part of the stored class name, so renaming a folder
	 // class breaks this lookup. If no name matches, null is returned.
	 if(classname.indexOf("$RootFolder") != -1) {
	    entry = model.new RootFolder();
	 }
	 else if(classname.indexOf("$ReportFolder") != -1) {
	    entry = model.new ReportFolder();
	 }
	 else if(classname.indexOf("$ParameterFolder") != -1) {
	    entry = model.new ParameterFolder();
	 }
	 else if(classname.indexOf("$LocalQueryFolder") != -1) {
	    entry = model.new LocalQueryFolder();
	 }
	 else if(classname.indexOf("$ReportDataFolder") != -1) {
	    entry = model.new ReportDataFolder();
	 }
	 else if(classname.indexOf("$DataViewFolder") != -1) {
	    entry = model.new DataViewFolder();
	 }
	 else if(classname.indexOf("$DataSourceFolder") != -1) {
	    entry = model.new DataSourceFolder(name);
	 }
	 else if(classname.indexOf("$QueryFolder") != -1) {
	    entry = model.new QueryFolder(name, dataSource);
	 }
	 else if(classname.indexOf("$QueryFolder") != -1) {
	    entry = model.new QueryFolder(name, dataSource);
	 }
	 else if(classname.indexOf("$AssetRoot") != -1) {
	    entry = model.new AssetRoot();
	 }
	 else if(classname.indexOf("$AssetFolder") != -1) {
	    // This uses the identifier stored from AssetEntry.toIdentifier in the constructor.
	    final AssetEntry entry2 = AssetEntry.createAssetEntry(asset);
	    entry = model.new AssetFolder(entry2);
	 }
      }
      else if(type == 7) {
	 AssetEntry entry2 = AssetEntry.createAssetEntry(name);
	 entry = model.new AssetData(entry2);
      }
      else {
	 SourceAttr attr = new SourceAttr();
	 attr.setType(type);
	 attr.setPrefix(dataSource);

	 // Type 1 sources get a logic model prefix, for example name "Orders" becomes source
	 // "logicModel::Orders".
	 attr.setSource(type == 1 ?
			"logicModel::" + name : name);

	 entry = model.getEntry(attr);
      }

      return entry;
   }

   /**
    * Get the name.
    */
   public String getName() {
      return name;
   }

   /**
    * Get the source entry class name.
    */
   public String getClassname() {
      return classname;
   }

   /**
    * Get the children source entries.
    */
   public SourceEntry[] getEntires() {
      return entries;
   }

   /**
    * Set the children source entries.
    */
   public void setEntires(SourceEntry[] entries) {
      this.entries = entries;
   }

   /**
    * Sort the child entries recursively.
    */
   public void sort() {
      // Sorting is depth-first, so every level ends up ordered.
      if(entries != null) {
	 Arrays.sort(entries);

	 for(int i = 0; i < entries.length; i++) {
	    entries[i].sort();
	 }
      }
   }

   /**
    * Write the source entry in xml document.
    * @param writer writer.
    */
   public void writeXML(PrintWriter writer) {
      // Each value is byte-encoded only when encoding is on. parseXML must run with the same
      // setting, or the values come back still encoded.
      writer.print("<sourceEntry name = \"" + Tool.escape(byteEncode(name)) + "\"" +
		   " label = \"" + Tool.escape(byteEncode(label)) + "\"" +
		   " dataSource = \"" + Tool.escape(byteEncode(dataSource)) + "\"");

      // The description is written as its catalog translation, so a parsed copy holds the
      // localized text, not the key.
      if(description != null) {
	 writer.print(" description = \"" +
		      Tool.escape(byteEncode(Catalog.getCatalog(null,
			Catalog.REPORT).getString(description))) +
		      "\"");
      }

      // The type and requested values are written as plain text.
      writer.println(" type = \"" + type + "\"" +
		     " iconPath = \"" + byteEncode(iconPath) + "\"" +
		     " classname = \"" + byteEncode(classname) + "\"" +
		     " asset = \"" + byteEncode(asset) + "\"" +
		     " requested = \"" + requested + "\">");

      if(entries != null) {
	 writer.println("<entries>");

	 for(int i = 0; i < entries.length; i++) {
	    entries[i].writeXML(writer);
	 }

	 writer.println("</entries>");
      }

      writer.println("</sourceEntry>");
   }

   /**
    * Parse the source entry in xml document.
    * @param tag xml element.
    */
   public void parseXML(Element tag) throws Exception {
      name = byteDecode(Tool.getAttribute(tag,  "name"));
      label = byteDecode(Tool.getAttribute(tag,  "label"));
      dataSource = byteDecode(Tool.getAttribute(tag,  "dataSource"));
      description = byteDecode(Tool.getAttribute(tag, "description"));

      String str = Tool.getAttribute(tag,  "type");
      type = (str == null) ? -1 : Integer.parseInt(str);

      iconPath = byteDecode(Tool.getAttribute(tag,  "iconPath"));
      classname = byteDecode(Tool.getAttribute(tag,  "classname"));
      asset = byteDecode(Tool.getAttribute(tag, "asset"));
      // Any value other than "true" (in any case), or a missing attribute, gives false.
      requested = "true".equalsIgnoreCase(Tool.getAttribute(tag,  "requested"));

      // parse entries
      Element entriesRoot = Tool.getChildNodeByTagName(tag, "entries");

      if(entriesRoot != null) {
	 NodeList nlist = entriesRoot.getChildNodes();
	 // Each Element child of the entries element is parsed as a source entry; other nodes are
	 // skipped.
	 List<SourceEntry> list = new ArrayList<SourceEntry>();

	 for(int i = 0; i < nlist.getLength(); i++) {
	    if(!(nlist.item(i) instanceof Element)) {
	       continue;
	    }

	    SourceEntry entry = new SourceEntry();
	    entry.parseXML((Element) nlist.item(i));
	    list.add(entry);
	 }

	 entries = list.toArray(new SourceEntry[list.size()]);
      }
   }

   /**
    * Compare with another source entry. The comparation is based on
    * the entry that it holds.
    */
   public int compareTo(Object obj) {
      try {
	 // Ordering follows the held tree entries, so it depends on the entry field being set.
	 return entry.compareTo(((SourceEntry) obj).entry);
      }
      catch(ClassCastException ex) {
	 return 1;
      }
   }

   /**
    * Get the string representation.
    */
   public String toString() {
      return toString(0);
   }

   /**
    * Get the string representation.
    * @param level nesting level.
    */
   private String toString(int level) {
      StringBuffer buffer = new StringBuffer();

      // Each nesting level adds one tab, and each child goes on its own line.
      for(int i = 0; i < level; i++) {
	 buffer.append('\t');
      }

      buffer.append(name + "," + label + ", " + dataSource);

      for(int i = 0; entries != null && i < entries.length; i++) {
	 buffer.append('\n');
	 buffer.append(entries[i].toString(level + 1));
      }

      return buffer.toString();
   }

   /**
    * Byte encode the string.
    */
   public String byteEncode(String name) {
      return encoding ? Tool.byteEncode2(name) : name;
   }

   /**
    * Byte decode the string.
    */
   public String byteDecode(String name) {
      return encoding ? Tool.byteDecode(name) : name;
   }

   public boolean isEncoding() {
      return encoding;
   }

   public void setEncoding(boolean encoding) {
      this.encoding = encoding;
   }

   /**
    * This is transient, so a deserialized entry falls back to no encoding.
    */
   private transient boolean encoding = false;

   private String name;
   private String label;
   private String dataSource;
   private String description;
   private int type;
   private String classname;
   private SourceEntry[] entries;
   private boolean requested;
   private String asset;
   private String iconPath;
   private transient BindingTreeModel.Entry entry;
}
