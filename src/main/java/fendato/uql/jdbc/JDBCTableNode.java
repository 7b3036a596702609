package fendato.uql.jdbc;

import fendato.uql.XMetaInfo;
import fendato.uql.XTableNode;
import fendato.uql.path.XSelection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.Vector;

/**
 * JDBCTableNode holds the rows of a JDBC result set, read into memory.
 */
public class JDBCTableNode extends XTableNode {
   /**
    * Read the rows of a result set.
    * @param rs the result set.
    * @param max the most rows read, 0 for all.
    */
   public JDBCTableNode(ResultSet rs, int max) throws Exception {
      read(rs, max);
   }

   /**
    * Read the rows of a result set into this node.
    * @param rs the result set.
    * @param max the most rows read, 0 for all.
    */
   private void read(ResultSet rs, int max) throws Exception {
      ResultSetMetaData meta = rs.getMetaData();
      int ncol = meta.getColumnCount();
      names = new String[ncol];
      types = new Class[ncol];

      for(int i = 0; i < ncol; i++) {
         names[i] = meta.getColumnLabel(i + 1);
         types[i] = getClass(meta.getColumnType(i + 1));
      }

      while(rs.next()) {
         if(max > 0 && rows.size() >= max) {
            setAppliedMaxRows(max);
            break;
         }

         Object[] row = new Object[ncol];

         for(int i = 0; i < ncol; i++) {
            row[i] = rs.getObject(i + 1);
         }

         rows.addElement(row);
      }
   }

   /**
    * Read all rows of a result set, and close it and its statement; the
    * columns take the names of the selection's columns (their aliases) when
    * a selection is given.
    * @param rs the result set.
    * @param stmt the statement of the result set, or null.
    * @param conn the connection, left open for its owner.
    * @param xselect the selected columns, or null.
    * @param ds the data source.
    */
   public JDBCTableNode(ResultSet rs, Statement stmt, Connection conn, XSelection xselect,
                        JDBCDataSource ds) throws Exception
   {
      try {
         read(rs, 0);
      }
      finally {
         try {
            rs.close();
         }
         finally {
            if(stmt != null) {
               stmt.close();
            }
         }
      }

      for(int i = 0; xselect != null && i < xselect.getColumnCount() && i < names.length; i++) {
         String alias = xselect.getAlias(i);
         names[i] = alias != null ? alias : xselect.getColumn(i);
      }
   }

   /**
    * Get the class of the values of a JDBC type.
    * @param type the type, of java.sql.Types.
    */
   public static Class getClass(int type) {
      switch(type) {
      case Types.BIT:
      case Types.BOOLEAN:
         return Boolean.class;
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
         return Integer.class;
      case Types.BIGINT:
         return Long.class;
      case Types.REAL:
         return Float.class;
      case Types.FLOAT:
      case Types.DOUBLE:
         return Double.class;
      case Types.NUMERIC:
      case Types.DECIMAL:
         return java.math.BigDecimal.class;
      case Types.DATE:
         return java.sql.Date.class;
      case Types.TIME:
         return java.sql.Time.class;
      case Types.TIMESTAMP:
         return java.sql.Timestamp.class;
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
         return String.class;
      default:
         return Object.class;
      }
   }

   @Override
   public boolean next() {
      return ++idx < rows.size();
   }

   @Override
   public int getColCount() {
      return names.length;
   }

   @Override
   public String getName(int col) {
      return names[col];
   }

   @Override
   public Class getType(int col) {
      return types[col];
   }

   @Override
   public Object getObject(int col) {
      return ((Object[]) rows.elementAt(idx))[col];
   }

   @Override
   public XMetaInfo getXMetaInfo(int col) {
      return null;
   }

   @Override
   public boolean rewind() {
      idx = -1;
      return true;
   }

   @Override
   public boolean isRewindable() {
      return true;
   }

   private String[] names;
   private Class[] types;
   private Vector rows = new Vector();
   private int idx = -1;
}
