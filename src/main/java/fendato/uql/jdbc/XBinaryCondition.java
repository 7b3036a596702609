package fendato.uql.jdbc;

/**
 * A condition on two operands, such as "=", "&lt;", "LIKE" or "IN".
 */
public class XBinaryCondition extends XFilterNode {
   /**
    * Create a condition.
    * @param expr1 the first operand.
    * @param expr2 the second operand.
    * @param op the operator.
    */
   public XBinaryCondition(XExpression expr1, XExpression expr2, String op) {
      this.exprs = new XExpression[] {expr1, expr2};
      this.op = op;
   }
}
