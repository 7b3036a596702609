package fendato.uql.util;

import fendato.util.XMLSerializable;

/**
 * XSourceInfo names the source of a query or of the data of an assembly: a
 * query, a logical model, a worksheet table, a cube. The type tells which;
 * the prefix qualifies the source (the data source of a model or cube).
 */
public interface XSourceInfo extends XMLSerializable {
   /**
    * No source.
    */
   public static final int NONE = -1;
   /**
    * A query.
    */
   public static final int QUERY = 0;
   /**
    * A logical model.
    */
   public static final int MODEL = 1;
   /**
    * A parameter sheet.
    */
   public static final int PARAMETER = 3;

   /**
    * Get the type of the source.
    */
   public int getType();

   /**
    * Get the name of the source.
    */
   public String getSource();

   /**
    * Get the prefix of the source, such as the data source of a model, or
    * null.
    */
   public String getPrefix();

   /**
    * Check if no source is named.
    */
   public boolean isEmpty();
}
