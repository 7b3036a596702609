/*
 * Turns condition text into a tree of Expr nodes and evaluates that tree against an XNode and a
 * VariableTable. The nested Parser reads tokens through parseOr, parseAnd, parseCompare and
 * parsePrimary in turn, so a comparison binds tighter than "and", and "and" binds tighter than
 * "or". Comparisons and logic operators return a Boolean, while literals, variables and names
 * return their raw value. booleanValue and compare turn these raw values into truth and ordering,
 * and findVariables walks the sub-expressions that getExpressions returns.
 */
package fendato.uql.path.expr;

import fendato.uql.VariableTable;
import fendato.uql.XNode;
import fendato.uql.path.ConditionExpression;
import fendato.util.Tool;
import java.io.Serializable;
import java.util.Vector;

/**
 * Expr is an expression of a node path condition. Conditions compare node
 * values, literals and variables: "salary > $(min) and dept = 'sales'". A
 * name refers to a child of the node the condition is evaluated on, "@name"
 * to one of its attributes. A number alone selects a child of a sequence by
 * index.
 */
public abstract class Expr implements ConditionExpression, Serializable {
   /**
    * Evaluate the expression on a node.
    */
   @Override
   public abstract Object execute(XNode node, VariableTable vars) throws Exception;

   /**
    * Get the sub-expressions, or null if there are none.
    */
   public Expr[] getExpressions() {
      return null;
   }

   /**
    * Add the names of the variables this expression refers to.
    */
   public void findVariables(Vector vars) {
      // Leaf expressions return null here, so the recursion stops at them; Variable overrides this
      // method to add its own name.
      Expr[] exprs = getExpressions();

      for(int i = 0; exprs != null && i < exprs.length; i++) {
         exprs[i].findVariables(vars);
      }
   }

   /**
    * Get the truth value of an expression result: a boolean, a non-zero
    * number or a non-empty string is true.
    */
   public static boolean booleanValue(Object val) {
      if(val instanceof Boolean) {
         return ((Boolean) val).booleanValue();
      }
      else if(val instanceof Number) {
         // Only a numeric zero is false, so 0.0 is false and 0.5 is true.
         return ((Number) val).doubleValue() != 0;
      }
      else if(val instanceof String) {
         // Only the exact lowercase "false" counts as false, so "FALSE" is true.
         return ((String) val).length() > 0 && !val.equals("false");
      }

      // Any other non-null object, such as a date, counts as true.
      return val != null;
   }

   /**
    * Parse an expression.
    */
   public static Expr parse(String str) throws Exception {
      Parser parser = new Parser(str);
      Expr expr = parser.parseOr();

      // A token left after a complete expression is an error, so "a = 1 )" fails on the trailing
      // ")".
      if(parser.peek() != null) {
         throw new Exception("Unexpected token in expression: " + parser.peek());
      }

      return expr;
   }

   /**
    * Compare two values, numbers by value and others by their strings.
    */
   static int compare(Object v1, Object v2) {
      // When either side is a Number, both sides are compared as doubles; Double 10 against "9"
      // gives 10.0 > 9.0, whereas string order would put "10" first. If either string does not
      // parse, the comparison falls back to Tool.compare.
      if(v1 instanceof Number || v2 instanceof Number) {
         try {
            double d1 = Double.parseDouble(v1.toString());
            double d2 = Double.parseDouble(v2.toString());
            return Double.compare(d1, d2);
         }
         catch(Exception ex) {
            // not numbers, compared as strings
         }
      }

      return Tool.compare(v1, v2);
   }

   /**
    * A literal value.
    */
   static class Literal extends Expr {
      Literal(Object val, String text) {
         this.val = val;
         this.text = text;
      }

      @Override
      public Object execute(XNode node, VariableTable vars) {
         return val;
      }

      @Override
      public String toString() {
         return text;
      }

      private Object val;
      private String text;
   }

   /**
    * A variable, $(name).
    */
   static class Variable extends Expr {
      Variable(String name) {
         this.name = name;
      }

      @Override
      public Object execute(XNode node, VariableTable vars) throws Exception {
         // With no variable table every variable is null, so a comparison with it follows the null
         // rule in Binary.
         return vars == null ? null : vars.get(name);
      }

      @Override
      public void findVariables(Vector vars) {
         // Each name is added once, even when the variable appears several times.
         if(!vars.contains(name)) {
            vars.addElement(name);
         }
      }

      @Override
      public String toString() {
         return "$(" + name + ")";
      }

      private String name;
   }

   /**
    * A binary operation: a comparison, "and" or "or".
    */
   static class Binary extends Expr {
      Binary(String op, Expr e1, Expr e2) {
         this.op = op;
         this.e1 = e1;
         this.e2 = e2;
      }

      @Override
      public Object execute(XNode node, VariableTable vars) throws Exception {
         if(op.equals("and")) {
            // Java's && and || short-circuit, so e2 is not evaluated when e1 already decides the
            // result.
            return Boolean.valueOf(booleanValue(e1.execute(node, vars)) &&
               booleanValue(e2.execute(node, vars)));
         }
         else if(op.equals("or")) {
            return Boolean.valueOf(booleanValue(e1.execute(node, vars)) ||
               booleanValue(e2.execute(node, vars)));
         }

         Object v1 = e1.execute(node, vars);
         Object v2 = e2.execute(node, vars);

         // With a null side only "=" and "!=" can be true; null = null is true, and any ordering
         // such as null < 5 is false.
         if(v1 == null || v2 == null) {
            boolean eq = v1 == v2;
            return Boolean.valueOf(op.equals("=") ? eq : op.equals("!=") && !eq);
         }

         int c = compare(v1, v2);

         switch(op) {
         case "=": return Boolean.valueOf(c == 0);
         case "!=": return Boolean.valueOf(c != 0);
         case "<": return Boolean.valueOf(c < 0);
         case "<=": return Boolean.valueOf(c <= 0);
         case ">": return Boolean.valueOf(c > 0);
         // The default branch serves ">=" and also any other operator string that reaches it.
         default: return Boolean.valueOf(c >= 0);
         }
      }

      @Override
      public Expr[] getExpressions() {
         return new Expr[] {e1, e2};
      }

      @Override
      public String toString() {
         return e1 + " " + op + " " + e2;
      }

      private String op;
      private Expr e1, e2;
   }

   /**
    * A negation, "not expr".
    */
   static class Not extends Expr {
      Not(Expr expr) {
         this.expr = expr;
      }

      @Override
      public Object execute(XNode node, VariableTable vars) throws Exception {
         return Boolean.valueOf(!booleanValue(expr.execute(node, vars)));
      }

      @Override
      public Expr[] getExpressions() {
         return new Expr[] {expr};
      }

      @Override
      public String toString() {
         return "not " + expr;
      }

      private Expr expr;
   }

   /**
    * A parenthesized expression, kept for the string form.
    */
   static class Group extends Not {
      Group(Expr expr) {
         // Passing expr to Not keeps getExpressions returning it, so findVariables still reaches
         // the grouped variables.
         super(expr);
         this.inner = expr;
      }

      @Override
      public Object execute(XNode node, VariableTable vars) throws Exception {
         // Returns the inner result unchanged and skips the negation inherited from Not.
         return inner.execute(node, vars);
      }

      @Override
      public String toString() {
         return "(" + inner + ")";
      }

      private Expr inner;
   }

   /**
    * Recursive descent parser of expressions.
    */
   private static class Parser {
      Parser(String str) {
         this.str = str;
      }

      String peek() {
         skip();

         if(pos >= str.length()) {
            return null;
         }

         // Lookahead: the token is read and the position is restored, so peek consumes nothing.
         int save = pos;
         String tok = next();
         pos = save;
         return tok;
      }

      private void skip() {
         while(pos < str.length() && Character.isWhitespace(str.charAt(pos))) {
            pos++;
         }
      }

      private String next() {
         skip();
         // Callers reach this only after peek has found input, so pos is within the string here.
         char c = str.charAt(pos);
         int start = pos;

         if(c == '\'' || c == '"') {
            pos++;

            while(pos < str.length() && str.charAt(pos) != c) {
               pos++;
            }

            // Steps past the closing quote; the token keeps both quotes.
            pos++;
         }
         else if(c == '$' && pos + 1 < str.length() && str.charAt(pos + 1) == '(') {
            // A variable token runs up to the first ')', so "$(min)" is one token.
            pos = str.indexOf(')', pos) + 1;
         }
         else if("()".indexOf(c) >= 0) {
            pos++;
         }
         else if("=!<>".indexOf(c) >= 0) {
            pos++;

            // A following '=' or '>' joins the operator, so "<=", ">=", "==", "!=" and "<>" are
            // single tokens.
            if(pos < str.length() && "=>".indexOf(str.charAt(pos)) >= 0) {
               pos++;
            }
         }
         else {
            // A word ends at whitespace or at any delimiter, so "salary>5" yields "salary", ">"
            // and "5".
            while(pos < str.length() && !Character.isWhitespace(str.charAt(pos)) &&
               "()=!<>'\"".indexOf(str.charAt(pos)) < 0)
            {
               pos++;
            }
         }

         return str.substring(start, pos);
      }

      Expr parseOr() throws Exception {
         Expr expr = parseAnd();

         // Keywords match in any case, and the chain groups to the left: "a or b or c" becomes ((a
         // or b) or c).
         while("or".equalsIgnoreCase(peek())) {
            next();
            expr = new Binary("or", expr, parseAnd());
         }

         return expr;
      }

      Expr parseAnd() throws Exception {
         Expr expr = parseCompare();

         while("and".equalsIgnoreCase(peek())) {
            next();
            expr = new Binary("and", expr, parseCompare());
         }

         return expr;
      }

      Expr parseCompare() throws Exception {
         Expr expr = parsePrimary();
         String op = peek();

         // Only one comparison is read at each level, so "a = b = c" leaves "= c" behind and parse
         // rejects it.
         if(op != null && op.length() > 0 && "=!<>".indexOf(op.charAt(0)) >= 0) {
            next();
            // "<>" is stored as "!=" and "==" as "=", so Binary only needs one spelling of each.
            op = op.equals("<>") ? "!=" : op.equals("==") ? "=" : op;
            expr = new Binary(op, expr, parsePrimary());
         }

         return expr;
      }

      Expr parsePrimary() throws Exception {
         String tok = peek();

         if(tok == null) {
            throw new Exception("Unexpected end of expression: " + str);
         }

         // The token is consumed before the dispatch, so each branch starts after it.
         next();

         if(tok.equals("(")) {
            Expr expr = parseOr();

            if(!")".equals(peek())) {
               throw new Exception("Missing ) in expression: " + str);
            }

            next();
            return new Group(expr);
         }
         else if(tok.equalsIgnoreCase("not")) {
            // "not" applies to the next primary only, so "not a = b" parses as (not a) = b.
            return new Not(parsePrimary());
         }
         else if(tok.startsWith("'") || tok.startsWith("\"")) {
            // Strips the quotes for the value but keeps the quoted text for toString.
            return new Literal(tok.substring(1, tok.length() - 1), tok);
         }
         else if(tok.startsWith("$(")) {
            return new Variable(tok.substring(2, tok.length() - 1));
         }

         try {
            // Numeric text becomes a Double literal, so "10" gives 10.0, and any other word such
            // as "dept" becomes a NameExpr.
            return new Literal(Double.valueOf(tok), tok);
         }
         catch(NumberFormatException ex) {
            return new NameExpr(tok);
         }
      }

      private String str;
      private int pos = 0;
   }
}
