package fendato.report.internal;

import fendato.report.ReportSheet;
import fendato.report.TableFilter;
import fendato.report.TableLens;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * A filter attribute of an embedded data element (of the template format
 * before the binding attributes): it makes the table filter applied to the
 * element's table, and is kept in the template as XML.
 */
public abstract class FilterAttr {
   /**
    * Create the filter of a table.
    * @param table the table to filter.
    * @param report the report of the element.
    * @return the filter, or null if the table needs none.
    */
   public abstract TableFilter createFilter(TableLens table, ReportSheet report);

   /**
    * Write the attribute as XML.
    */
   public abstract void writeXML(PrintWriter writer);

   /**
    * Read the attribute from its XML element.
    */
   public abstract void parseXML(Element tag) throws IOException, XMLException;

   /**
    * Read the attribute from a token stream of the template.
    */
   public abstract void parseXML2(XMLTokenStream xml) throws IOException, XMLException;

   /**
    * Set the column findColumn starts to search from.
    */
   public void setStartPosition(int start) {
      this.start = start;
   }

   /**
    * Find a column by its identifier or header, searching from the start
    * position; the search then goes on after the column found, so a name
    * found again gives the next column of that name.
    * @return the column index, or -1 if no column from the start has the
    * name.
    */
   public int findColumn(TableLens table, String name) {
      for(int i = start; name != null && i < table.getColCount(); i++) {
         Object hdr = Util.getHeader(table, i);

         if(name.equals(table.getColumnIdentifier(i)) ||
            hdr != null && name.equals(hdr.toString()))
         {
            start = i + 1;
            return i;
         }
      }

      return -1;
   }

   private int start = 0;
}
