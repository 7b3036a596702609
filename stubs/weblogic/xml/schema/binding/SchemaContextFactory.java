/*
 * Stand-in for weblogic.xml.schema.binding.SchemaContextFactory of the WebLogic web-services runtime, which no Maven
 * registry serves. Only what the codecs of fendato.sree.soap.wlserializers
 * (registered through WebLogic's web-services.xml) use.
 */
package weblogic.xml.schema.binding;

/**
 * Makes the schema contexts of Java types.
 */
public class SchemaContextFactory {
   /**
    * Get a factory.
    */
   public static SchemaContextFactory newInstance() {
      return new SchemaContextFactory();
   }

   /**
    * Create the schema context of a Java class name.
    */
   public SchemaContext createSchemaContext(String cls) {
      return new SchemaContext() {
      };
   }
}
