package fendato.uql.viewsheet.internal;

import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Arrays;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * TabVSAssemblyInfo holds the assemblies of a tab and the one shown; the
 * first is shown when none is chosen.
 */
public class TabVSAssemblyInfo extends VSAssemblyInfo {
   /**
    * Get the names of the assemblies in the tabs.
    */
   public String[] getAssemblies() {
      return assemblies;
   }

   /**
    * Set the names of the assemblies in the tabs.
    */
   public void setAssemblies(String[] assemblies) {
      this.assemblies = assemblies == null ? new String[0] : assemblies;
   }

   /**
    * Get the name of the assembly shown, or null if the tab is empty.
    */
   public String getSelected() {
      if(selected != null && Arrays.asList(assemblies).contains(selected)) {
         return selected;
      }

      return assemblies.length > 0 ? assemblies[0] : null;
   }

   /**
    * Show an assembly of the tabs.
    */
   public void setSelected(String selected) {
      this.selected = selected;
   }

   /**
    * Rename an assembly of the tabs.
    */
   @Override
   public void renameDepended(String oname, String nname, Viewsheet vs) {
      super.renameDepended(oname, nname, vs);

      for(int i = 0; i < assemblies.length; i++) {
         if(assemblies[i].equals(oname)) {
            assemblies[i] = nname;
         }
      }

      if(oname.equals(selected)) {
         selected = nname;
      }
   }

   /**
    * Write the assemblies of the tabs.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);
      writer.print("<tabs>");

      for(int i = 0; i < assemblies.length; i++) {
         writer.print("<tab><![CDATA[" + assemblies[i] + "]]></tab>");
      }

      writer.println("</tabs>");

      if(selected != null) {
         writer.println("<selected><![CDATA[" + selected + "]]></selected>");
      }
   }

   /**
    * Read the assemblies written by writeContents.
    */
   @Override
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);
      Element node = Tool.getChildNodeByTagName(elem, "tabs");
      NodeList list = node == null ? null : Tool.getChildNodesByTagName(node, "tab");
      assemblies = new String[list == null ? 0 : list.getLength()];

      for(int i = 0; i < assemblies.length; i++) {
         assemblies[i] = Tool.getValue(list.item(i));
      }

      node = Tool.getChildNodeByTagName(elem, "selected");
      selected = node == null ? null : Tool.getValue(node);
   }

   /**
    * Copy the assemblies of the tabs and the one shown.
    */
   @Override
   protected boolean copyViewInfo(VSAssemblyInfo info) {
      boolean changed = super.copyViewInfo(info);
      TabVSAssemblyInfo tinfo = (TabVSAssemblyInfo) info;

      if(!Arrays.equals(assemblies, tinfo.assemblies)) {
         assemblies = tinfo.assemblies.clone();
         changed = true;
      }

      if(!Tool.equals(selected, tinfo.selected)) {
         selected = tinfo.selected;
         changed = true;
      }

      return changed;
   }

   /**
    * Clone the info with its own list of assemblies.
    */
   @Override
   public Object clone(boolean shallow) {
      TabVSAssemblyInfo info = (TabVSAssemblyInfo) super.clone(shallow);

      if(info != null) {
         info.assemblies = assemblies.clone();
      }

      return info;
   }

   private String[] assemblies = new String[0];
   private String selected;
}
