package fendato.uql.jdbc;

/**
 * A condition on three operands, such as "BETWEEN".
 */
public class XTrinaryCondition extends XFilterNode {
   /**
    * Create a condition.
    * @param expr1 the first operand.
    * @param expr2 the second operand.
    * @param expr3 the third operand.
    * @param op the operator.
    */
   public XTrinaryCondition(XExpression expr1, XExpression expr2,
                            XExpression expr3, String op)
   {
      this.exprs = new XExpression[] {expr1, expr2, expr3};
      this.op = op;
   }
}
