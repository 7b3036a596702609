package fendato.sree.soap;

import java.io.Serializable;

/**
 * A replet request as a SOAP client sees it: its name and its parameters, names and values
 * at the same indexes.
 */
public class RepletRequestStruct implements Serializable {
   /**
    * Get the request name.
    */
   public String getName() {
      return name;
   }

   /**
    * Set the request name.
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * Get the parameter names.
    */
   public String[] getParamNames() {
      return paramNames;
   }

   /**
    * Set the parameter names.
    */
   public void setParamNames(String[] paramNames) {
      this.paramNames = paramNames;
   }

   /**
    * Get the parameter values.
    */
   public String[] getParamValues() {
      return paramValues;
   }

   /**
    * Set the parameter values.
    */
   public void setParamValues(String[] paramValues) {
      this.paramValues = paramValues;
   }

   private String name;
   private String[] paramNames;
   private String[] paramValues;
}
