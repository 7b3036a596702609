package fendato.uql.object;

import fendato.uql.VariableTable;
import fendato.uql.path.XNodePath;
import fendato.uql.path.XSelection;

/**
 * A DataLoader2 is a class of an object data source that serves named
 * requests described by meta data, taking their parameters in a variable
 * table.
 */
public interface DataLoader2 {
   /**
    * Get the names of the requests.
    */
   public String[] getRequests();

   /**
    * Get the columns a request returns.
    */
   public ObjectMetaData getRequestOutput(String request);

   /**
    * Get the parameters of a request.
    */
   public ObjectMetaData getRequestParameter(String request);

   /**
    * Run a request. The loader may apply the conditions of the node path
    * itself, or throw ConditionNotSupportedException to have them applied to
    * its result.
    * @param selection the columns of the query, or null.
    * @param path the node path of the query, or null.
    */
   public Object execute(String request, VariableTable vars, XSelection selection,
                         XNodePath path) throws Exception;
}
