package fendato.uql.jdbc;

/**
 * A condition on one operand, such as "IS NULL".
 */
public class XUnaryCondition extends XFilterNode {
   /**
    * Create a condition.
    * @param expr the operand.
    * @param op the operator.
    */
   public XUnaryCondition(XExpression expr, String op) {
      this.exprs = new XExpression[] {expr};
      this.op = op;
   }
}
