package fendato.uql.asset;

import fendato.uql.asset.internal.ComposedTableAssemblyInfo;
import fendato.uql.asset.internal.WSAssemblyInfo;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ComposedTableAssembly is a worksheet table made of other tables of the
 * worksheet. It keeps copies of them, brought up to date from the
 * worksheet by update(); it is written with their names.
 */
public abstract class ComposedTableAssembly extends AbstractTableAssembly {
   /**
    * Constructor used when a table is read from XML.
    */
   protected ComposedTableAssembly() {
      super();
   }

   /**
    * Create a table.
    * @param ws the worksheet of the table.
    * @param name the name of the table.
    * @param tables the tables it is made of.
    */
   protected ComposedTableAssembly(Worksheet ws, String name, TableAssembly[] tables) {
      super(ws, name);
      setTableAssemblies(tables);
   }

   @Override
   protected WSAssemblyInfo createInfo() {
      return new ComposedTableAssemblyInfo();
   }

   /**
    * Get the tables the table is made of.
    * @param copy true for copies, false for the tables kept.
    */
   public TableAssembly[] getTableAssemblies(boolean copy) {
      if(tables == null) {
         update();
      }

      TableAssembly[] arr = new TableAssembly[tables.length];

      for(int i = 0; i < arr.length; i++) {
         arr[i] = copy && tables[i] != null ? (TableAssembly) tables[i].clone() : tables[i];
      }

      return arr;
   }

   /**
    * Set the tables the table is made of.
    */
   public void setTableAssemblies(TableAssembly[] tables) {
      this.tables = tables.clone();
      this.names = new String[tables.length];

      for(int i = 0; i < tables.length; i++) {
         names[i] = tables[i].getName();
      }
   }

   /**
    * Get the number of tables the table is made of.
    */
   public int getTableAssemblyCount() {
      return names.length;
   }

   /**
    * Get one of the tables the table is made of, by its name, or null.
    */
   public TableAssembly getTableAssembly(String name) {
      int idx = indexOf(name);
      return idx < 0 ? null : getTableAssemblies(false)[idx];
   }

   /**
    * Get the index of one of the tables the table is made of, -1 if it is
    * not one of them.
    */
   public int indexOfTableAssembly(TableAssembly table) {
      return table == null ? -1 : indexOf(table.getName());
   }

   private int indexOf(String name) {
      for(int i = 0; i < names.length; i++) {
         if(names[i].equals(name)) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Check if the table shows the tables it is made of as a hierarchy.
    */
   public boolean isHierarchical() {
      return hierarchical;
   }

   /**
    * Set if the table shows the tables it is made of as a hierarchy.
    */
   public void setHierarchical(boolean hierarchical) {
      this.hierarchical = hierarchical;
   }

   /**
    * Set if one of the tables the table is made of is shown iconized in it.
    * @param name the name of the table.
    * @param iconized true to show it iconized.
    */
   public void setIconized(String name, boolean iconized) {
      if(iconized) {
         this.iconized.add(name);
      }
      else {
         this.iconized.remove(name);
      }
   }

   /**
    * Take fresh copies of the tables it is made of from the worksheet; a
    * table the worksheet lacks keeps its old copy.
    */
   @Override
   public void update() {
      TableAssembly[] arr = new TableAssembly[names.length];
      Worksheet ws = getWorksheet();

      for(int i = 0; i < names.length; i++) {
         Assembly table = ws == null ? null : ws.getAssembly(names[i]);

         if(table instanceof TableAssembly) {
            arr[i] = (TableAssembly) ((TableAssembly) table).clone();
            arr[i].update();
         }
         else {
            arr[i] = tables != null && i < tables.length ? tables[i] : null;
         }
      }

      tables = arr;
   }

   /**
    * Rename one of the tables the table is made of.
    */
   public void renameDepended(String oname, String nname) {
      for(int i = 0; i < names.length; i++) {
         if(names[i].equals(oname)) {
            names[i] = nname;
         }
      }

      if(iconized.remove(oname)) {
         iconized.add(nname);
      }
   }

   @Override
   protected void writeContents(PrintWriter writer) {
      writer.println("<tables hierarchical=\"" + hierarchical + "\">");

      for(int i = 0; i < names.length; i++) {
         writer.println("<table name=\"" + Tool.escape(names[i]) + "\" iconized=\"" +
            iconized.contains(names[i]) + "\"/>");
      }

      writer.println("</tables>");
   }

   @Override
   protected void parseContents(Element elem) throws Exception {
      Element node = Tool.getChildNodeByTagName(elem, "tables");
      hierarchical = "true".equals(Tool.getAttribute(node, "hierarchical"));
      NodeList list = Tool.getChildNodesByTagName(node, "table");
      names = new String[list.getLength()];
      iconized = new HashSet();

      for(int i = 0; i < names.length; i++) {
         names[i] = Tool.getAttribute((Element) list.item(i), "name");

         if("true".equals(Tool.getAttribute((Element) list.item(i), "iconized"))) {
            iconized.add(names[i]);
         }
      }

      tables = null;
   }

   /**
    * Clone the table with copies of the tables it is made of.
    */
   @Override
   public Object clone() {
      ComposedTableAssembly table = (ComposedTableAssembly) super.clone();
      table.names = names.clone();
      table.iconized = new HashSet(iconized);

      if(tables != null) {
         table.tables = new TableAssembly[tables.length];

         for(int i = 0; i < tables.length; i++) {
            table.tables[i] = tables[i] == null ? null : (TableAssembly) tables[i].clone();
         }
      }

      return table;
   }

   private String[] names = new String[0];
   private transient TableAssembly[] tables;
   private boolean hierarchical;
   private Set iconized = new HashSet();
}
