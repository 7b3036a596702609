package fendato.uql.table;

import java.io.Serializable;

public abstract class XTableColumnCreator implements Serializable {
   /**
    * Create a XTableColumn with extended column.
    * @param type the type of column.
    * @param option the preferred storage way.
    */
   public abstract XTableColumn createColumn(char type, char option);

   /**
    * If cache the column.
    */
   public final boolean isCache() {
      return coption;
   }

   /**
    * Set if cache the column.
    */
   public final void setCache(boolean cache) {
      this.coption = cache;
   }

   /**
    * If the column is dyanmic.
    */
   public final boolean isDynamic() {
      return dynamic;
   }

   /**
    * Set if the column is dynamic.
    */
   public final void setDynamic(boolean dynamic) {
      this.dynamic = dynamic;
   }

   /**
    * Both flags start true, so a new creator caches columns and treats them as dynamic until a
    * setter turns either off.
    */
   private boolean coption = true;
   private boolean dynamic = true;
}
