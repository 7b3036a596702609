package fendato.uql.util;

import fendato.uql.XDataSource;
import fendato.uql.XNode;
import fendato.uql.schema.UserVariable;
import fendato.uql.schema.XTypeNode;
import fendato.uql.util.jtype.TypeResolver;

/**
 * HierDataSource is a base class of hierarchical data sources.
 *
 */
public abstract class HierDataSource extends XDataSource {
   /**
    * Create a xdatasource object with a specific source type.
    * @param type data source type.
    */
   public HierDataSource(String type) {
      // Subclasses expose requests by index, from 0 to getRequestCount() - 1, and answer
      // per-request types and parameters by name.
      super(type);
   }

   /**
    * List all user-defined variables.
    * @return user-defined variables.
    */
   public UserVariable[] getParameters() {
      // No user variables are defined by default. Subclasses override this to declare them.
      return null;
   }

   /**
    * Get the request at the specified index.
    */
   public abstract String getRequest(int idx);

   /**
    * Get the number of requests on the data source.
    */
   public abstract int getRequestCount();

   /**
    * Get the parameters for a request.
    */
   public abstract XNode getRequestParameters(String request);

   /**
    * Set the parameters for a request.
    */
   public abstract void setRequestParameters(String request, XNode pdata);

   /**
    * Get the output type of a request. Output type is the row tree.
    */
   public abstract XTypeNode getRequestOutputType(String request);

   /**
    * Get the input type of a request. Input type is the parameters.
    */
   public abstract XTypeNode getRequestInputType(String request);

   /**
    * Set the type resolver.
    */
   public void setTypeResolver(TypeResolver resolver) {
      // This may be null until it is set. The getter returns whatever was set last.
      this.resolver = resolver;
   }

   /**
    * Get the type resolver.
    */
   public TypeResolver getTypeResolver() {
      return resolver;
   }

   /**
    * Get method.
    */
   public static final String GET = "get";
   /**
    * Post method.
    */
   public static final String POST = "post";

   // type resolver
   private TypeResolver resolver;
}
