package fendato.uql.asset.internal;

import fendato.uql.asset.Assembly;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetObject;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.WSAssembly;
import fendato.uql.asset.Worksheet;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.security.Principal;

import org.w3c.dom.Element;

/**
 * MirrorAssemblyImpl is what a mirror assembly shows: the name of an
 * assembly and, for an outer mirror, the entry of the worksheet it comes
 * from and when that worksheet was last modified.
 */
public class MirrorAssemblyImpl implements AssetObject {
   /**
    * Create an impl, to be read from XML.
    */
   public MirrorAssemblyImpl() {
      super();
   }

   /**
    * Create an impl.
    * @param entry the entry of the worksheet of an outer mirror, or null.
    * @param outer true for an outer mirror.
    * @param assembly the assembly shown.
    */
   public MirrorAssemblyImpl(AssetEntry entry, boolean outer, WSAssembly assembly) {
      this.entry = entry;
      this.outer = outer;
      this.name = assembly.getName();
   }

   /**
    * Get the entry of the worksheet of an outer mirror, or null.
    */
   public AssetEntry getEntry() {
      return entry;
   }

   /**
    * Check if the mirror shows an assembly of another worksheet.
    */
   public boolean isOuterMirror() {
      return outer;
   }

   /**
    * Get the name of the assembly shown.
    */
   public String getAssemblyName() {
      return name;
   }

   /**
    * Get the assembly shown from a worksheet, or null.
    */
   public Assembly getAssembly(Worksheet ws) {
      return ws == null ? null : ws.getAssembly(name);
   }

   /**
    * Get when the worksheet of an outer mirror was last modified.
    */
   public long getLastModified() {
      return modified;
   }

   /**
    * Set when the worksheet of an outer mirror was last modified.
    */
   public void setLastModified(long modified) {
      this.modified = modified;
   }

   /**
    * Check if the mirror takes the assembly anew when its worksheet opens.
    */
   public boolean isAutoUpdate() {
      return auto;
   }

   /**
    * Set if the mirror takes the assembly anew when its worksheet opens.
    */
   public void setAutoUpdate(boolean auto) {
      this.auto = auto;
   }

   /**
    * Take the assembly of an outer mirror anew from its worksheet, whose
    * primary assembly it shows: the copy in the mirror's worksheet is
    * replaced, under its name and in its place. A mirror of its own
    * worksheet's assembly always shows it as it is.
    * @param rep the repository of the worksheet.
    * @param user the user who reads it.
    * @param ws the worksheet of the mirror.
    */
   public void updateMirror(AssetRepository rep, Principal user, Worksheet ws)
      throws Exception
   {
      if(!outer || entry == null) {
         return;
      }

      Worksheet sheet = (Worksheet) rep.getSheet(entry, user, true, false);
      Assembly assembly = sheet == null ? null : sheet.getPrimaryAssembly();

      if(!(assembly instanceof WSAssembly)) {
         throw new Exception("No primary assembly in " + entry.getDescription());
      }

      WSAssembly copy = ((WSAssembly) assembly).copyAssembly(name);
      Assembly old = ws.getAssembly(name);

      if(old != null) {
         copy.setPosition(old.getPosition());
      }

      ws.addAssembly(copy);
      modified = sheet.getLastModified();
   }

   /**
    * Write the impl.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<mirrorAssemblyImpl outer=\"" + outer + "\" autoUpdate=\"" + auto +
         "\" modified=\"" + modified + "\">");
      writer.println("<assembly><![CDATA[" + name + "]]></assembly>");

      if(entry != null) {
         entry.writeXML(writer);
      }

      writer.println("</mirrorAssemblyImpl>");
   }

   /**
    * Read the impl written by writeXML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      outer = "true".equals(Tool.getAttribute(elem, "outer"));
      auto = !"false".equals(Tool.getAttribute(elem, "autoUpdate"));
      String val = Tool.getAttribute(elem, "modified");
      modified = val == null ? 0L : Long.parseLong(val);
      name = Tool.getValue(Tool.getChildNodeByTagName(elem, "assembly"));
      Element node = Tool.getChildNodeByTagName(elem, "assetEntry");
      entry = null;

      if(node != null) {
         entry = new AssetEntry();
         entry.parseXML(node);
      }
   }

   @Override
   public Object clone() {
      try {
         return super.clone();
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private AssetEntry entry;
   private boolean outer;
   private String name;
   private long modified;
   private boolean auto = true;
}
