package fendato.analytic.olap.sqlserver;

import fendato.report.ReportLog;
import fendato.uql.XCubeMember;
import fendato.uql.XDimension;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This an implementation of the dimension interface.
 */
public class SQLServerDimension implements XDimension {
   /**
    * Create an empty dimension.
    */
   public SQLServerDimension() {
   }

   /**
    * Get the dimension full name.
    */
   public String getName() {
      // The full name joins both parts with a dot, e.g. "Time" and "Fiscal" give "Time.Fiscal".
      // With no hierarchy it is just the dimension name.
      return isHierarchy() ? dimName + "." + hierName : dimName;
   }

   /**
    * Get a dimension folder name.
    */
   public String getDimensionName() {
      return dimName;
   }

   /**
    * Set a dimension folder name.
    */
   public void setDimensionName(String dimName) {
      this.dimName = dimName;
   }

   /**
    * Get a unique folder name.
    */
   public String getUniqueName() {
      return uniqueName;
   }

   /**
    * Set the dimension unqie folder name.
    */
   public void setUniqueName(String uniqueName) {
      this.uniqueName= uniqueName;
   }

   /**
    * Get the hierarchy name.
    */
   public String getHierarchyName() {
      return hierName;
   }

   /**
    * Set the hierarchy name.
    */
   public void setHierarchyName(String hierName) {
      this.hierName = hierName;
   }

   /**
    * Check if this dimension is a dhierarchy dimension.
    */
   public boolean isHierarchy() {
      // Only a null hierarchy name makes this false. An empty string still counts as a hierarchy.
      return hierName != null;
   }

   /**
    * Get the hierarchy unique folder name.
    */
   public String getHierarchyUniqueName() {
      return hierUniqueName;
   }

   /**
    * Set the hierarchy unique folder name.
    */
   public void setHierarchyUniqueName(String hierUniqueName) {
      this.hierUniqueName= hierUniqueName;
   }

   /**
    * Get the dimension type.
    */
   public String getType() {
      return type;
   }

   /**
    * Set the dimension type.
    */
   public void setType(String type) {
      this.type = type;
   }

   /**
    * Get the level count.
    */
   public int getLevelCount() {
      return levels.size();
   }

   /**
    * Get the level item with the index.
    */
   public XCubeMember getLevelAt(int i) {
      return (XCubeMember) levels.get(i);
   }

   /**
    * Get the scope of the given dimension fold.
    */
   public int getScope(String member) {
      // Returns the number of the first level whose name equals member, or -1 when no level
      // matches.
      for(int i= 0; i < levels.size(); i++) {
         SQLServerLevel level = (SQLServerLevel) levels.get(i);

         if(level.getName().equals(member)) {
            return level.getNumber();
         }
      }

      return -1;
   }

   /**
    * Set the level item.
    */
   public void setLevels(Collection levelVector) {
      // The collection must be an ArrayList. It is kept by reference, not copied.
      this.levels= (ArrayList) levelVector;
   }

   /**
    * Write the dimension object into print writer.
    */
   public void writeXML(PrintWriter writer) {
      writer.print("<Dimension dimensionName=\"");
      writer.print(Tool.escape(dimName));

      // The hierarchy attributes are written only when set. Because parseXML leaves a missing
      // attribute null, isHierarchy() gives the same result after a write and read.
      if(hierName != null) {
         writer.print("\" hierarchyName=\"");
         writer.print(Tool.escape(hierName));
      }

      if(hierUniqueName != null) {
         writer.print("\" hierarchyUniqueName=\"");
         writer.print(Tool.escape(hierUniqueName));
      }

      if(uniqueName != null) {
         writer.print("\" uniqueName=\"");
         writer.print(Tool.escape(uniqueName));
      }

      if(type != null) {
         writer.print("\" type=\"");
         writer.print(type);
      }

      writer.println("\">");

      if(levels != null) {
         for(int i = 0; i < levels.size(); i++) {
            SQLServerLevel level= (SQLServerLevel) levels.get(i);
            level.writeXML(writer);
         }
      }

      writer.println("</Dimension>");
   }

   /**
    * Parse the dimension tag to initiate dimension.
    */
   public void parseXML(Element tag) throws DOMException {
      String attr= null;

      if((attr = Tool.getAttribute(tag,"dimensionName")) != null) {
         setDimensionName(attr);
      }

      if((attr = Tool.getAttribute(tag,"hierarchyName")) != null) {
         setHierarchyName(attr);
      }

      if((attr = Tool.getAttribute(tag,"hierarchyUniqueName")) != null) {
         setHierarchyUniqueName(attr);
      }

      if((attr = Tool.getAttribute(tag, "uniqueName")) != null) {
         setUniqueName(attr);
      }

      if((attr = Tool.getAttribute(tag, "type")) != null) {
         setType(attr);
      }

      NodeList levelsNode = Tool.getChildNodesByTagName(tag,"Level");
      ArrayList levels= new ArrayList();

      for(int i = 0; i < levelsNode.getLength(); i++) {
         SQLServerLevel level= new SQLServerLevel();
         level.parseXML((Element) levelsNode.item(i));

         // levels are placed at the position given by their number
         try {
            // add(index) puts a level at its number and shifts later entries right. A number
            // larger than the count already added throws, so that level is logged and dropped.
            // Tags numbered 0,1,2 in that order fill all three places. Tags numbered 0,2,1 lose
            // level 2. Two levels numbered 0 end up with the later one first.
            levels.add(level.getNumber(), level);
         }
         catch(Exception exc) {
            ReportLog.print(exc, ReportLog.ERROR);
         }
      }

      setLevels(levels);
   }

   @Override
   public Object clone() {
      SQLServerDimension dimension= new SQLServerDimension();
      dimension.setDimensionName(dimName);
      dimension.setUniqueName(uniqueName);
      dimension.setHierarchyName(hierName);
      dimension.setHierarchyUniqueName(hierUniqueName);
      dimension.setType(type);

      // Levels are cloned one by one. A null level list stays null in the copy instead of becoming
      // empty.
      if(levels != null) {
         ArrayList levs= new ArrayList();

         for(int i = 0; i < levels.size(); i++) {
            levs.add(((SQLServerLevel) levels.get(i)).clone());
         }

         dimension.setLevels(levs);
      }

      return dimension;
   }

   private String dimName= null;
   private String hierName= null;
   private String hierUniqueName= null;
   private String uniqueName= null;
   private String type= null;
   private ArrayList levels= null;
}
