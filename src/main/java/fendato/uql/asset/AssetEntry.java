package fendato.uql.asset;

import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * AssetEntry locates an asset (a worksheet, a viewsheet or a folder) in an
 * asset repository: its scope, its type, its path and, in user scope, the
 * user who owns it. An entry is written as an identifier
 * <tt>scope^type^user^path</tt> (<tt>__NULL__</tt> for no user), which is
 * the source name a report binds to an asset.
 */
public class AssetEntry implements XMLSerializable, Serializable, Cloneable {
   /**
    * Create an asset entry from the XML written by writeXML.
    * @param elem the assetEntry element.
    */
   public static AssetEntry createAssetEntry(Element elem) throws Exception {
      AssetEntry entry = new AssetEntry();
      entry.parseXML(elem);
      return entry;
   }

   /**
    * Create an asset entry from its identifier.
    * @param identifier the identifier made by toIdentifier.
    * @return the asset entry, or null if the identifier is not one.
    */
   public static AssetEntry createAssetEntry(String identifier) {
      if(identifier == null) {
         return null;
      }

      // the path comes last and may hold any character, so split three times
      String[] parts = new String[3];
      int start = 0;

      for(int i = 0; i < 3; i++) {
         int idx = identifier.indexOf('^', start);

         if(idx < 0) {
            return null;
         }

         parts[i] = identifier.substring(start, idx);
         start = idx + 1;
      }

      try {
         int scope = Integer.parseInt(parts[0]);
         int type = Integer.parseInt(parts[1]);
         String user = NULL.equals(parts[2]) ? null : parts[2];

         return new AssetEntry(scope, type, identifier.substring(start), user);
      }
      catch(NumberFormatException ex) {
         return null;
      }
   }

   /**
    * Create the entry of the root folder of the global assets.
    */
   public static AssetEntry createGlobalRoot() {
      return new AssetEntry(AssetRepository.GLOBAL_SCOPE, ROOT_FOLDER, "/", null);
   }

   /**
    * Create the entry of the root folder of a user's assets.
    */
   public static AssetEntry createUserRoot(Principal user) {
      return new AssetEntry(AssetRepository.USER_SCOPE, ROOT_FOLDER, "/",
                            user == null ? null : user.getName());
   }

   /**
    * Create an asset entry, to be read from XML.
    */
   public AssetEntry() {
      this(AssetRepository.GLOBAL_SCOPE, 0, "", null);
   }

   /**
    * Create an asset entry.
    * @param scope the scope of the asset, one of the scopes of AssetRepository.
    * @param type the type of the asset.
    * @param path the path of the asset, its folders separated by "/".
    * @param user the owner of an asset of user scope, or null.
    */
   public AssetEntry(int scope, int type, String path, String user) {
      this.scope = scope;
      this.type = type;
      this.path = path == null ? "" : path;
      this.user = user;
   }

   /**
    * Get the scope of the asset.
    */
   public int getScope() {
      return scope;
   }

   /**
    * Get the type of the asset.
    */
   public int getType() {
      return type;
   }

   /**
    * Get the path of the asset.
    */
   public String getPath() {
      return path;
   }

   /**
    * Get the owner of the asset, null if the asset has no owner.
    */
   public String getUser() {
      return user;
   }

   /**
    * Get the name of the asset: the last part of its path.
    */
   public String getName() {
      int idx = path.lastIndexOf('/');
      return idx < 0 ? path : path.substring(idx + 1);
   }

   /**
    * Get the path of the folder that holds the asset, "/" for the root.
    */
   public String getParentPath() {
      int idx = path.lastIndexOf('/');
      return idx <= 0 ? "/" : path.substring(0, idx);
   }

   /**
    * Get the entry of the folder that holds the asset, the root folder (type
    * 4097) for an asset at the top; null for the root itself.
    */
   public AssetEntry getParent() {
      if(isRoot()) {
         return null;
      }

      String ppath = getParentPath();
      return new AssetEntry(scope, "/".equals(ppath) ? ROOT_FOLDER : FOLDER, ppath, user);
   }

   /**
    * Check if the entry is valid: of a known scope, and naming its owner if
    * of user scope.
    */
   public boolean isValid() {
      return scope == AssetRepository.USER_SCOPE ? user != null :
         scope == AssetRepository.GLOBAL_SCOPE || scope == AssetRepository.REPORT_SCOPE;
   }

   /**
    * Check if the entry is the root folder of its scope.
    */
   public boolean isRoot() {
      return "/".equals(path);
   }

   /**
    * Check if the asset is a folder.
    */
   public boolean isFolder() {
      return (type & FOLDER) != 0;
   }

   /**
    * Check if the asset is a worksheet.
    */
   public boolean isWorksheet() {
      return type == WORKSHEET;
   }

   /**
    * Check if the asset is a snapshot of a viewsheet.
    */
   public boolean isVSSnapshot() {
      return type == VS_SNAPSHOT;
   }

   /**
    * Check if the asset is a column of a table or query.
    */
   public boolean isColumn() {
      return (type & COLUMN) != 0;
   }

   /**
    * Set if the worksheet is a data source of reports: it is then listed
    * among their data sources.
    */
   public void setReportDataSource(boolean source) {
      setProperty("reportDataSource", source + "");
   }

   /**
    * Copy the properties of another entry.
    */
   public void copyProperties(AssetEntry entry) {
      props.putAll(entry.props);
   }

   /**
    * Get the description of the asset shown to a user: its path, and the
    * owner of an asset of user scope.
    */
   public String getDescription() {
      return getDescription(true);
   }

   /**
    * Get the description of the asset shown to a user: its path, with the
    * owner of an asset of user scope when asked for.
    * @param owner true to add the owner.
    */
   public String getDescription(boolean owner) {
      return user == null || !owner ? path : path + " (" + user + ")";
   }

   /**
    * Get the start of the line a report writes for each asset it depends
    * on: an element holding the identifier of the asset.
    */
   public static String getDependencyPrefix() {
      return "<" + DEPENDENCY + ">";
   }

   /**
    * Get the line a report writes when it depends on this asset.
    */
   public String getDependencyPattern() {
      return getDependencyPrefix() + "<![CDATA[" + toIdentifier() + "]]></" + DEPENDENCY +
         ">";
   }

   /**
    * Get a property of the entry.
    * @param key the property name.
    * @return the property value, or null.
    */
   public String getProperty(String key) {
      return (String) props.get(key);
   }

   /**
    * Set a property of the entry. The properties are not part of the
    * identifier.
    * @param key the property name.
    * @param val the property value, null to remove it.
    */
   public void setProperty(String key, String val) {
      if(val == null) {
         props.remove(key);
      }
      else {
         props.put(key, val);
      }
   }

   /**
    * Get the identifier of the entry, read back by createAssetEntry.
    */
   public String toIdentifier() {
      return scope + "^" + type + "^" + (user == null ? NULL : user) + "^" + path;
   }

   /**
    * Write the entry: its identifier and its properties.
    */
   public void writeXML(PrintWriter writer) {
      writer.print("<assetEntry><identifier><![CDATA[" + toIdentifier() + "]]></identifier>");

      for(Enumeration keys = props.keys(); keys.hasMoreElements();) {
         String key = (String) keys.nextElement();
         writer.print("<property name=\"" + Tool.escape(key) + "\"><![CDATA[" +
            props.get(key) + "]]></property>");
      }

      writer.print("</assetEntry>");
   }

   /**
    * Read the entry written by writeXML.
    */
   public void parseXML(Element elem) throws Exception {
      AssetEntry entry = createAssetEntry(
         Tool.getValue(Tool.getChildNodeByTagName(elem, "identifier")));

      if(entry == null) {
         throw new Exception("Not an asset entry: " + Tool.getValue(elem));
      }

      scope = entry.scope;
      type = entry.type;
      path = entry.path;
      user = entry.user;
      props = new Hashtable();
      NodeList list = Tool.getChildNodesByTagName(elem, "property");

      for(int i = 0; i < list.getLength(); i++) {
         Element node = (Element) list.item(i);
         String val = Tool.getValue(node);
         props.put(Tool.getAttribute(node, "name"), val == null ? "" : val);
      }
   }

   /**
    * Two entries are equal when they locate the same asset.
    */
   public boolean equals(Object obj) {
      if(!(obj instanceof AssetEntry)) {
         return false;
      }

      AssetEntry entry = (AssetEntry) obj;
      return scope == entry.scope && type == entry.type &&
         path.equals(entry.path) &&
         (user == null ? entry.user == null : user.equals(entry.user));
   }

   /**
    * Get the hash code.
    */
   public int hashCode() {
      return toIdentifier().hashCode();
   }

   /**
    * Clone the entry, with a copy of its properties.
    */
   public Object clone() {
      try {
         AssetEntry entry = (AssetEntry) super.clone();
         entry.props = (Hashtable) props.clone();
         return entry;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Get the string form, the identifier.
    */
   public String toString() {
      return toIdentifier();
   }

   private static final int FOLDER = 1;
   private static final int COLUMN = 8;
   private static final int WORKSHEET = 2;
   private static final int ROOT_FOLDER = 4097;
   private static final int VS_SNAPSHOT = 8320;
   private static final String NULL = "__NULL__";
   private static final String DEPENDENCY = "assetDependency";
   private int scope;
   private int type;
   private String path;
   private String user;
   private Hashtable props = new Hashtable();
}
