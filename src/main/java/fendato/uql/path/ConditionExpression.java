package fendato.uql.path;

import fendato.uql.VariableTable;
import fendato.uql.XNode;

/**
 * A condition on a node of a node path, evaluated against the node.
 */
public interface ConditionExpression {
   /**
    * Evaluate the condition on a node. The result is a boolean, or a number
    * that selects a child of a sequence by index.
    */
   public Object execute(XNode node, VariableTable vars) throws Exception;
}
