package fendato.uql.asset;

import fendato.util.XMLSerializable;

/**
 * An assembly is one named part of a sheet, such as a table of a
 * worksheet.
 */
public interface Assembly extends XMLSerializable, Cloneable {
   /**
    * Get the name of the assembly, unique in its sheet.
    */
   public String getName();

   /**
    * Clone the assembly.
    */
   public Object clone();
}
