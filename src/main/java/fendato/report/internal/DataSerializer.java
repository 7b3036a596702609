package fendato.report.internal;

import fendato.report.TableLens;
import fendato.report.lens.DefaultTableLens;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

/**
 * Writes the data of a table lens to an object stream and reads it back as a table: the size,
 * the header and trailer counts and the cell values (a value that can't be serialized is
 * written as its text).
 */
public class DataSerializer {
   /**
    * Write the data of a table.
    * @param out the stream.
    * @param table the table, read to its last row.
    * @param types true to write the column classes too.
    */
   public static void writeTable(ObjectOutput out, TableLens table, boolean types)
      throws IOException
   {
      int nrow = 0;

      while(table.moreRows(nrow)) {
         nrow++;
      }

      int ncol = table.getColCount();

      out.writeInt(nrow);
      out.writeInt(ncol);
      out.writeInt(table.getHeaderRowCount());
      out.writeInt(table.getHeaderColCount());
      out.writeInt(table.getTrailerRowCount());
      out.writeInt(table.getTrailerColCount());
      out.writeBoolean(types);

      if(types) {
         for(int c = 0; c < ncol; c++) {
            Class cls = table.getColType(c);
            out.writeObject(cls == null ? null : cls.getName());
         }
      }

      for(int r = 0; r < nrow; r++) {
         for(int c = 0; c < ncol; c++) {
            Object val = table.getObject(r, c);
            out.writeObject(val == null || val instanceof Serializable ? val : val.toString());
         }
      }
   }

   /**
    * Read a table written by writeTable.
    */
   public static TableLens readTable(ObjectInput in) throws IOException, ClassNotFoundException {
      int nrow = in.readInt();
      int ncol = in.readInt();
      int hrow = in.readInt();
      int hcol = in.readInt();
      int trow = in.readInt();
      int tcol = in.readInt();
      final Class[] types = new Class[ncol];

      if(in.readBoolean()) {
         for(int c = 0; c < ncol; c++) {
            String cls = (String) in.readObject();

            if(cls != null) {
               try {
                  types[c] = Class.forName(cls);
               }
               catch(ClassNotFoundException ex) {
                  // an unknown class leaves the column without a class
               }
            }
         }
      }

      // the columns keep the classes written with them
      DefaultTableLens table = new DefaultTableLens(nrow, ncol) {
         @Override
         public Class getColType(int col) {
            return types[col] != null ? types[col] : super.getColType(col);
         }
      };

      for(int r = 0; r < nrow; r++) {
         for(int c = 0; c < ncol; c++) {
            table.setObject(r, c, in.readObject());
         }
      }

      table.setHeaderRowCount(hrow);
      table.setHeaderColCount(hcol);
      table.setTrailerRowCount(trow);
      table.setTrailerColCount(tcol);
      return table;
   }
}
