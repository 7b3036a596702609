package fendato.uql.asset;

import fendato.util.XMLSerializable;

/**
 * AbstractSheet is the base of the sheets an asset repository stores
 * (worksheets, viewsheets). A sheet is stored as XML.
 */
public abstract class AbstractSheet implements XMLSerializable, Cloneable {
   /**
    * Clone the sheet.
    */
   @Override
   public Object clone() {
      try {
         return super.clone();
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }
}
