/*
 * Holds burst binding settings: an element id, the partition columns, a user query and column, a
 * role query and column, and for each partition column an optional user data column and role data
 * column. writeXML emits a burstInfo tag, and parseXML reads its children back in the same layout,
 * building each column with getDataRef. The two data-column maps are keyed by the partition column
 * Field objects, so they stay in step with the columns array. clone gives the copy its own array
 * and maps and clones the queries, while the Field objects inside stay shared.
 */
package fendato.report.internal;

import fendato.report.ReportLog;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.SourceAttr;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Burst information is used to hold burst binding information.
 */
public class BurstInfo implements Serializable, Cloneable, XMLSerializable {
   // identifier
   public String getElementID() {
      return eid;
   }

   public void setElementID(String eid) {
      this.eid = eid;
   }

   // columns to partition the data
   public Field[] getPartitionColumns() {
      return columns;
   }

   public void setPartitionColumns(Field[] columns) {
      this.columns = columns;
   }

   // user level column
   public SourceAttr getUserQuery() {
      return userQuery;
   }

   public void setUserQuery(SourceAttr attr) {
      this.userQuery = attr;
   }

   public Field getUserColumn() {
      return userCol;
   }

   public void setUserColumn(Field col) {
      this.userCol = col;
   }

   public Field getUserDataColumn(Field col) {
      // Returns null when no data column was paired with col; the lookup goes through Field's
      // equals and hashCode, as Hashtable does.
      return (Field) userDataCols.get(col);
   }

   public void setUserDataColumn(Field col, Field dcol) {
      // Hashtable throws NullPointerException if col or dcol is null, so both must be set.
      userDataCols.put(col, dcol);
   }

   // role level column
   public SourceAttr getRoleQuery() {
      return roleQuery;
   }

   public void setRoleQuery(SourceAttr attr) {
      this.roleQuery = attr;
   }

   public Field getRoleColumn() {
      return roleCol;
   }

   public void setRoleColumn(Field col) {
      this.roleCol = col;
   }

   public Field getRoleDataColumn(Field col) {
      return (Field) roleDataCols.get(col);
   }

   public void setRoleDataColumn(Field col, Field dcol) {
      // Same rule as the user map: neither col nor dcol may be null.
      roleDataCols.put(col, dcol);
   }

   public void writeXML(PrintWriter writer) {
      writer.println("<burstInfo>");

      if(eid != null) {
         // The id goes into a CDATA section as is, so it is written without escaping.
         writer.println("<elementId><![CDATA[" + eid + "]]></elementId>");
      }

      if(columns != null) {
         writer.println("<partitionColumns>");

         for(int i = 0; i < columns.length; i++) {
            writer.println("<partitionColumn>");

            writer.println("<dataColumn>");
            columns[i].writeXML(writer);
            writer.println("</dataColumn>");

            // The user and role pairings are written inside the partitionColumn tag of the column
            // they belong to, which is how parseXML reattaches them to the right column.
            Field col = getUserDataColumn(columns[i]);

            if(col != null) {
               writer.println("<userDataColumn>");
               col.writeXML(writer);
               writer.println("</userDataColumn>");
            }

            col = getRoleDataColumn(columns[i]);

            if(col != null) {
               writer.println("<roleDataColumn>");
               col.writeXML(writer);
               writer.println("</roleDataColumn>");
            }

            writer.println("</partitionColumn>");
         }

         writer.println("</partitionColumns>");
      }

      if(userQuery != null) {
         writer.println("<userQuery>");
         userQuery.writeXML(writer);
         writer.println("</userQuery>");
      }

      if(userCol != null) {
         writer.println("<userColumn>");
         userCol.writeXML(writer);
         writer.println("</userColumn>");
      }

      if(roleQuery != null) {
         writer.println("<roleQuery>");
         roleQuery.writeXML(writer);
         writer.println("</roleQuery>");
      }

      if(roleCol != null) {
         writer.println("<roleColumn>");
         roleCol.writeXML(writer);
         writer.println("</roleColumn>");
      }

      writer.println("</burstInfo>");
   }

   @Override
   public void parseXML(Element elem) throws Exception {
      Element node = Tool.getChildNodeByTagName(elem, "elementId");

      if(node != null) {
         eid = Tool.getValue(node);
      }

      Element cnode = Tool.getChildNodeByTagName(elem, "partitionColumns");

      if(cnode != null) {
         NodeList nodes = Tool.getChildNodesByTagName(cnode, "partitionColumn");
         // Sized by the count of partitionColumn children; an empty partitionColumns tag gives a
         // zero-length array, not null.
         columns = new Field[nodes.getLength()];

         for(int i = 0; i < nodes.getLength(); i++) {
            Element cel = (Element) nodes.item(i);
            Element dnode = Tool.getChildNodeByTagName(cel, "dataColumn");
            Element udnode = Tool.getChildNodeByTagName(cel, "userDataColumn");
            Element rdnode = Tool.getChildNodeByTagName(cel, "roleDataColumn");

            // Fields parsed before this point stay set when the exception is thrown.
            if(dnode == null) {
               throw new RuntimeException("dataColumn missing in partitionColumn tag");
            }

            // getDataRef returns null when dataColumn has no dataRef child.
            columns[i] = getDataRef(dnode);

            if(udnode != null) {
               this.setUserDataColumn(columns[i], getDataRef(udnode));
            }

            if(rdnode != null) {
               this.setRoleDataColumn(columns[i], getDataRef(rdnode));
            }
         }
      }

      cnode = Tool.getChildNodeByTagName(elem, "userQuery");

      if(cnode != null) {
         // The query is read from a filter child of userQuery; SourceAttr.parseXML receives that
         // child, not the userQuery tag itself.
         Element filter = Tool.getChildNodeByTagName(cnode, "filter");
         userQuery = new SourceAttr();
         userQuery.parseXML(filter);
      }

      cnode = Tool.getChildNodeByTagName(elem, "userColumn");

      if(cnode != null) {
         userCol = getDataRef(cnode);
      }

      cnode = Tool.getChildNodeByTagName(elem, "roleQuery");

      if(cnode != null) {
         Element filter = Tool.getChildNodeByTagName(cnode, "filter");
         roleQuery = new SourceAttr();
         roleQuery.parseXML(filter);
      }

      cnode = Tool.getChildNodeByTagName(elem, "roleColumn");

      if(cnode != null) {
         roleCol = getDataRef(cnode);
      }
   }

   private Field getDataRef(Element elem) throws Exception {
      Element dnode = Tool.getChildNodeByTagName(elem, "dataRef");

      if(dnode != null) {
         String cls = Tool.getAttribute(dnode, "class");
         // The class attribute must name a Field subclass with a public no-argument constructor;
         // otherwise the reflection or cast exception propagates out of parseXML.
         Field dref = (Field) Class.forName(cls).newInstance();
         dref.parseXML(dnode);
         return dref;
      }

      return null;
   }

   @Override
   public Object clone() {
      try {
         // super.clone copies every field reference, so eid, userCol and roleCol stay shared; the
         // lines below replace the array, the queries and the maps.
         BurstInfo burst = (BurstInfo) super.clone();

         if(columns != null) {
            // Array clone is shallow: the copy has its own slots but the same Field objects, so
            // replacing a column in one array does not affect the other.
            burst.columns = columns.clone();
         }

         if(userQuery != null) {
            burst.userQuery = SourceAttr.class.cast(userQuery.clone());
         }

         // Both maps are created at construction and are never set to null here, so they are
         // cloned without a check; entries keep the same key and value Fields.
         burst.userDataCols = (Hashtable) userDataCols.clone();

         if(roleQuery != null) {
            burst.roleQuery = SourceAttr.class.cast(roleQuery.clone());
         }

         burst.roleDataCols = (Hashtable) roleDataCols.clone();
         return burst;
      }
      catch(Exception ex) {
         // Any failure is logged and the method returns null instead of throwing.
         ReportLog.print(ex, ReportLog.ERROR);
      }

      return null;
   }

   private String eid; // unique identifier
   private Field[] columns;
   private SourceAttr userQuery;
   private Field userCol;
   /**
    * Maps a partition column to its user data column.
    */
   private Hashtable userDataCols = new Hashtable();
   private SourceAttr roleQuery;
   /**
    * Maps a partition column to its role data column.
    */
   private Hashtable roleDataCols = new Hashtable();
   private Field roleCol;
}
