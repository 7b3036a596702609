package fendato.sree.soap;

import java.io.Serializable;

/**
 * The parameters of a replet request as a SOAP client sees them: names, aliases and types at
 * the same indexes.
 */
public class RepletParametersStruct implements Serializable {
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
   public String[] getParameterNames() {
      return parameterNames;
   }

   /**
    * Set the parameter names.
    */
   public void setParameterNames(String[] parameterNames) {
      this.parameterNames = parameterNames;
   }

   /**
    * Get the parameter aliases.
    */
   public String[] getAliases() {
      return aliases;
   }

   /**
    * Set the parameter aliases.
    */
   public void setAliases(String[] aliases) {
      this.aliases = aliases;
   }

   /**
    * Get the parameter types.
    */
   public String[] getTypes() {
      return types;
   }

   /**
    * Set the parameter types.
    */
   public void setTypes(String[] types) {
      this.types = types;
   }

   private String name;
   private String[] parameterNames;
   private String[] aliases;
   private String[] types;
}
