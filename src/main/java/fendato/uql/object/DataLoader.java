package fendato.uql.object;

import fendato.uql.path.XNodePath;

/**
 * A DataLoader is a class of an object data source that serves named
 * requests, each taking one parameter object.
 */
public interface DataLoader {
   /**
    * Get the names of the requests.
    */
   public String[] getRequests();

   /**
    * Get the class of the objects a request returns.
    */
   public Class getRequestOutput(String request);

   /**
    * Get the class of the parameter of a request.
    */
   public Class getRequestParameter(String request);

   /**
    * Run a request. The loader may apply the conditions of the node path
    * itself, or throw ConditionNotSupportedException to have them applied to
    * its result.
    * @param path the node path of the query, or null.
    */
   public Object execute(String request, Object param, XNodePath path)
      throws Exception;
}
