package fendato.report.internal.binding;

import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * A reference to a part of an OLAP cube: the data source and cube it is in,
 * a level (the scope is the level's index) and the member value it is kept
 * to. The base of the dimension and measure references.
 */
public abstract class CubeRef extends Field {
   /**
    * Create an empty reference.
    */
   protected CubeRef() {
      super();
   }

   /**
    * Create a copy of a reference.
    */
   protected CubeRef(CubeRef ref) {
      super(ref.getEntity(), ref.getAttribute());
      setDataType(ref.getDataType());
      setOrder(ref.getOrder());
      setVisible(ref.isVisible());
      dsource = ref.dsource;
      cube = ref.cube;
      level = ref.level;
      scope = ref.scope;
      filter = ref.filter;
   }

   /**
    * Get the data source of the cube.
    */
   public String getDataSource() {
      return dsource;
   }

   /**
    * Set the data source of the cube.
    */
   public void setDataSource(String dsource) {
      this.dsource = dsource;
   }

   /**
    * Get the cube name.
    */
   public String getCube() {
      return cube;
   }

   /**
    * Set the cube name.
    */
   public void setCube(String cube) {
      this.cube = cube;
   }

   /**
    * Get the level name.
    */
   public String getLevel() {
      return level;
   }

   /**
    * Set the level name.
    */
   public void setLevel(String level) {
      this.level = level;
   }

   /**
    * Get the index of the level.
    */
   public int getScope() {
      return scope;
   }

   /**
    * Set the index of the level.
    */
   public void setScope(int scope) {
      this.scope = scope;
   }

   /**
    * Get the member value the reference is kept to, null for all.
    */
   public Object getFilter() {
      return filter;
   }

   /**
    * Set the member value the reference is kept to, null for all.
    */
   public void setFilter(Object filter) {
      this.filter = filter;
   }

   @Override
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);
      writer.print(" scope=\"" + scope + "\"");

      if(dsource != null) {
         writer.print(" dataSource=\"" + Tool.escape(dsource) + "\"");
      }

      if(cube != null) {
         writer.print(" cube=\"" + Tool.escape(cube) + "\"");
      }

      if(level != null) {
         writer.print(" level=\"" + Tool.escape(level) + "\"");
      }

      if(filter != null) {
         writer.print(" filter=\"" + Tool.escape(filter.toString()) + "\"");
      }

      writer.print(" ");
   }

   @Override
   protected void parseAttributes(Element elem) {
      try {
         super.parseAttributes(elem);
      }
      catch(RuntimeException ex) {
         throw ex;
      }
      catch(Exception ex) {
         throw new IllegalArgumentException(ex);
      }

      dsource = Tool.getAttribute(elem, "dataSource");
      cube = Tool.getAttribute(elem, "cube");
      level = Tool.getAttribute(elem, "level");
      filter = Tool.getAttribute(elem, "filter");
      String val = Tool.getAttribute(elem, "scope");

      if(val != null) {
         scope = Integer.parseInt(val);
      }
   }

   private String dsource;
   private String cube;
   private String level;
   private int scope;
   private Object filter;
}
