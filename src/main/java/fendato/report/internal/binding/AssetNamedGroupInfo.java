package fendato.report.internal.binding;

import fendato.uql.ConditionList;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.NamedGroupAssembly;
import fendato.uql.util.XNamedGroupInfo;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Named groups predefined in a worksheet: a copy of the groups of a named
 * group assembly, with the worksheet and the assembly they come from. Their
 * conditions test the worksheet column, so a group sorts on its own column.
 */
public class AssetNamedGroupInfo extends SimpleNamedGroupInfo
   implements XNamedGroupInfo, XMLSerializable
{
   /**
    * The type of named groups of a worksheet.
    */
   public static final int TYPE = 4;

   /**
    * Create an empty info, to be read from XML.
    */
   public AssetNamedGroupInfo() {
      super();
   }

   /**
    * Create the info of a named group assembly.
    * @param entry the worksheet of the assembly.
    * @param assembly the named group assembly.
    */
   public AssetNamedGroupInfo(AssetEntry entry, NamedGroupAssembly assembly) {
      this.entry = entry;
      this.name = assembly.getName();
      fendato.uql.asset.NamedGroupInfo groups = assembly.getNamedGroupInfo();
      String[] names = groups == null ? new String[0] : groups.getGroupNames();

      for(int i = 0; i < names.length; i++) {
         ConditionList cond = groups.getGroupCondition(names[i]);
         setGroupCondition(names[i], cond == null ? new ConditionList() :
                           (ConditionList) cond.clone());
      }
   }

   /**
    * Get the type of the named groups.
    */
   @Override
   public int getType() {
      return TYPE;
   }

   /**
    * Get the name of the named group assembly.
    */
   public String getName() {
      return name;
   }

   /**
    * Get the worksheet of the named group assembly.
    */
   public AssetEntry getEntry() {
      return entry;
   }

   /**
    * Write the info: the assembly and its worksheet, then the groups.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<assetNamedGroupInfo");

      if(name != null) {
         writer.print(" name=\"" + Tool.escape(name) + "\"");
      }

      if(entry != null) {
         writer.print(" entry=\"" + Tool.escape(entry.toIdentifier()) + "\"");
      }

      writer.println(">");
      super.writeXML(writer);
      writer.println("</assetNamedGroupInfo>");
   }

   /**
    * Read the info written by writeXML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      name = Tool.getAttribute(elem, "name");
      String id = Tool.getAttribute(elem, "entry");
      entry = id == null ? null : AssetEntry.createAssetEntry(id);
      Element node = Tool.getChildNodeByTagName(elem, "namedgroups");

      if(node != null) {
         super.parseXML(node);
      }
      else {
         reset();
      }
   }

   private String name;
   private AssetEntry entry;
}
