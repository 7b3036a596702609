package fendato.uql.path;

import fendato.report.ReportLog;
import fendato.uql.VariableTable;
import fendato.uql.XNode;
import fendato.uql.XSequenceNode;
import fendato.uql.path.expr.Expr;
import fendato.uql.util.XUtil;

import java.io.Serializable;

/**
 * PathNode is the basic object in an XQL path expression. A path expression
 * is a collection of {@link PathNode}'s.
 * QueryProcessor calls {@link #select} to filter on a node.
 */   
public class PathNode implements Serializable, Cloneable {
   /**
    * Creates a new instance of PathNode.
    * @param name node name.
    */
   public PathNode(String name) {
      this.name = name;
   }
   
   /**
    * Creates a new instance of PathNode.
    */
   public PathNode(String name, ConditionExpression cond) {
      this.name = name;
      this.cond = cond;
   }
   
   /**
    * Get path node name.
    */
   public String getName() {
      return name;
   }
   
   /**
    * Get the condition expression.
    */
   public ConditionExpression getCondition() {
      return cond;
   }
   
   /**
    * Set the condition expression.
    */
   public void setCondition(ConditionExpression cond) {
      this.cond = cond;
   }
   
   /**
    * Apply a filter on the specified node. For a sequence node the filter
    * condition is evaluated for its children, otherwise for the node itself.
    * @param node the specified xml node.
    * @param vt the specified variable table.
    * @return the node, or a filtered copy for a sequence node, if it
    * complies with this node, null otherwise.
    */
   public XNode select(XNode node, VariableTable vt) throws Exception {
      // A name mismatch rejects the node before any condition is evaluated.
      if(!node.getName().equals(name)) {
         return null;
      }
      
      if(cond == null) {
         return node;
      }
      
      if(node instanceof XSequenceNode) {
         // Matching children are cloned into a new sequence, so the input node is left unchanged.
         // A sequence with the right name always returns this copy, even when it has no children.
         XSequenceNode snode = new XSequenceNode();
         snode.setName(node.getName());
         snode.setValue(node.getValue());
         
         for(int i = 0; i < node.getChildCount(); i++) {
            XNode child = node.getChild(i);
            // This call is outside the try, so an exception from the condition propagates to the
            // caller and is not just logged.
            Object result = cond.execute(child, vt);
            
            try {
               // a numeric result is an index; negative counts from the end
               if(result instanceof Number) {
                  double ni = ((Number) result).doubleValue();
                  // With 5 children, -1 becomes 4. The comparison with the int index is exact, so
                  // 1.5 never matches.
                  ni = ni < 0 ? ni + node.getChildCount() : ni;
               
                  if(ni == i) {
                     snode.addChild((XNode) child.clone());
                  }
            
                  continue;
               }
            
               if(Expr.booleanValue(result)) {
                  snode.addChild((XNode) child.clone());
               }
            }
            catch(Exception ex) {
               // Errors while reading one child's result are logged and that child is left out.
               ReportLog.print(ex, ReportLog.ERROR);
            }   
         }
         
         return snode;
      }

      if(Expr.booleanValue(cond.execute(node, vt))) {
         return node;
      }
      
      return null;
   }
   
   /**
    * Get the string value of this path node.
    * @return the path node value including the condition expression, if any.
    */
   public String toString() {
      String str = XUtil.quoteAlias(name, null);
      return cond == null ? str : str + "[" + cond + "]";
   }
   
   /**
    * Clone this object.
    */
   public Object clone() {
      try {
         PathNode node = (PathNode) super.clone();
         // Shallow copy: the clone shares the same condition object.
         node.name = name;
         node.cond = cond;
         return node;
      }
      catch(CloneNotSupportedException ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   String name;
   ConditionExpression cond;
}
