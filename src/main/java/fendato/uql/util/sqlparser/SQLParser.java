/*
 * Tokens are read with two tokens of lookahead, and keywords arrive as IDENT tokens matched
 * without regard to case. Each public entry point clears the UniformSQL, parses its clauses in
 * statement order, and calls end(), which marks the result parsed only once all input is read.
 * Column, condition and ordering texts come from expression(), which copies tokens with normalised
 * spacing until a boundary. The debug flag is shared state: direct_select_stmt_n_rows_debug sets
 * it, and consume() prints each token while it is set.
 */
package fendato.uql.util.sqlparser;

import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import fendato.uql.jdbc.UniformSQL;

/**
 * SQLParser parses a select statement from the tokens of SQLLexer into the
 * parts of a UniformSQL: the selected columns and their aliases, the tables
 * of the from clause (joins included), and the where, group by, having and
 * order by clauses. Expressions are kept as their SQL text.
 */
public class SQLParser extends LLkParser {
   // words that end an expression or a clause
   private static final String[] CLAUSES = {"from", "where", "group", "having", "order",
      "union", "as", "on", "join", "inner", "left", "right", "full", "cross", "asc",
      "desc", "natural", "outer", "limit"};

   /**
    * Create a parser reading the tokens of a lexer.
    */
   public SQLParser(TokenStream lexer) {
      // The 2 is the lookahead depth available to LA(k) and LT(k).
      super(lexer, 2);
      tokenNames = SQLLexer.TOKEN_NAMES;
   }

   /**
    * Parse a select statement into the parts of the SQL definition.
    */
   public void direct_select_stmt_n_rows(UniformSQL usql)
      throws RecognitionException, TokenStreamException
   {
      // Clearing first stops a reused definition from keeping columns or tables from an earlier
      // parse.
      usql.clear();
      select_clause(usql);
      from_clause(usql);

      if(isWord(1, "where")) {
         consume();
         usql.setWhere(expression());
      }

      if(isWord(1, "group")) {
         consume();
         matchWord("by");
         usql.addGroupBy(expression());

         // Each comma-separated group item is added in the order read.
         while(LA(1) == SQLLexer.COMMA) {
            consume();
            usql.addGroupBy(expression());
         }
      }

      if(isWord(1, "having")) {
         consume();
         usql.setHaving(expression());
      }

      if(isWord(1, "order")) {
         consume();
         matchWord("by");
         order_item(usql);

         while(LA(1) == SQLLexer.COMMA) {
            consume();
            order_item(usql);
         }
      }

      // Trailing text fails here: in "order by a limit 10", expression() stops at the clause word
      // limit and end() throws.
      end(usql);
   }

   /**
    * Parse a select statement, printing each token as it is read.
    */
   public void direct_select_stmt_n_rows_debug(UniformSQL usql)
      throws RecognitionException, TokenStreamException
   {
      debug = true;

      try {
         direct_select_stmt_n_rows(usql);
      }
      finally {
         // Reset in finally so a failed debug parse does not leave later parses printing tokens.
         debug = false;
      }
   }

   /**
    * Parse the select clause alone.
    */
   public void only_select(UniformSQL usql) throws RecognitionException, TokenStreamException {
      usql.clear();
      select_clause(usql);
      end(usql);
   }

   /**
    * Parse the select and from clauses.
    */
   public void only_select_from(UniformSQL usql)
      throws RecognitionException, TokenStreamException
   {
      usql.clear();
      select_clause(usql);
      from_clause(usql);
      end(usql);
   }

   /**
    * Parse one value expression and get its text.
    */
   public String value_exp() throws RecognitionException, TokenStreamException {
      String exp = expression();

      // Unlike end(), no semicolon is skipped, so "a + b;" throws because expression() stops at
      // the semicolon.
      if(LA(1) != Token.EOF_TYPE) {
         throw new NoViableAltException(LT(1), getFilename());
      }

      return exp;
   }

   private void end(UniformSQL usql) throws RecognitionException, TokenStreamException {
      if(LA(1) == SQLLexer.SEMI) {
         consume();
      }

      if(LA(1) != Token.EOF_TYPE) {
         throw new NoViableAltException(LT(1), getFilename());
      }

      // Set only after the optional semicolon and the end of input are confirmed.
      usql.setParsed(true);
   }

   private void select_clause(UniformSQL usql)
      throws RecognitionException, TokenStreamException
   {
      matchWord("select");

      if(isWord(1, "distinct")) {
         consume();
         usql.setDistinct(true);
      }
      else if(isWord(1, "all")) {
         // "all" is the default, so it is consumed with no setting.
         consume();
      }

      select_item(usql);

      while(LA(1) == SQLLexer.COMMA) {
         consume();
         select_item(usql);
      }
   }

   private void select_item(UniformSQL usql)
      throws RecognitionException, TokenStreamException
   {
      String exp = expression();
      usql.addColumn(exp, alias());
   }

   private String alias() throws RecognitionException, TokenStreamException {
      // After "as", either a quoted string or an identifier is the alias.
      if(isWord(1, "as")) {
         consume();
         String name = LT(1).getText();
         // The expected type is taken from the current token, so a string alias matches and
         // anything other than a string or identifier throws.
         match(LA(1) == SQLLexer.STRING ? SQLLexer.STRING : SQLLexer.IDENT);
         return name;
      }

      // Without "as", a bare name is an alias unless it is a clause word, so in "sum(x) total from
      // t" total is the alias but from is not.
      if(LA(1) == SQLLexer.IDENT && !isClause(LT(1).getText())) {
         String name = LT(1).getText();
         consume();
         return name;
      }

      return null;
   }

   private void from_clause(UniformSQL usql) throws RecognitionException, TokenStreamException {
      matchWord("from");
      table_ref(usql);

      while(LA(1) == SQLLexer.COMMA) {
         consume();
         table_ref(usql);
      }
   }

   private void table_ref(UniformSQL usql) throws RecognitionException, TokenStreamException {
      StringBuilder table = new StringBuilder(table_primary());
      String alias = alias();

      // a join makes one table of the from clause, kept as its text
      while(isWord(1, "join") || isWord(1, "inner") || isWord(1, "left") ||
            isWord(1, "right") || isWord(1, "full") || isWord(1, "cross") ||
            isWord(1, "natural"))
      {
         // A join folds into one table text with no alias: "a x left outer join b y on a.id =
         // b.id" is added whole with a null alias, while a plain "a x" adds "a" with alias "x".
         if(alias != null) {
            table.append(' ').append(alias);
            alias = null;
         }

         // Join modifiers such as "left outer" are copied up to "join"; if no "join" follows, the
         // loop reaches end of input and matchWord throws.
         while(LA(1) != Token.EOF_TYPE && !isWord(1, "join")) {
            table.append(' ').append(LT(1).getText());
            consume();
         }

         matchWord("join");
         table.append(" join ").append(table_primary());
         String alias2 = alias();

         if(alias2 != null) {
            table.append(' ').append(alias2);
         }

         if(isWord(1, "on")) {
            consume();
            table.append(" on ").append(expression());
         }
      }

      usql.addTable(table.toString(), alias);
   }

   private String table_primary() throws RecognitionException, TokenStreamException {
      // A parenthesised subquery is read by expression(), which tracks depth to the matching ")",
      // giving text such as "(select a from t)".
      if(LA(1) == SQLLexer.LPAREN) {
         return expression();
      }

      StringBuilder name = new StringBuilder(LT(1).getText());
      match(SQLLexer.IDENT);

      // Dotted names such as schema.table are joined part by part, and each part must be an
      // identifier.
      while(LA(1) == SQLLexer.DOT) {
         consume();
         name.append('.').append(LT(1).getText());
         match(SQLLexer.IDENT);
      }

      return name.toString();
   }

   private void order_item(UniformSQL usql) throws RecognitionException, TokenStreamException {
      String exp = expression();

      if(isWord(1, "asc") || isWord(1, "desc")) {
         // The direction is stored in lower case after the expression, as in "price desc".
         exp += " " + LT(1).getText().toLowerCase();
         consume();
      }

      usql.addOrderBy(exp);
   }

   /**
    * Read an expression up to a comma, a closing parenthesis or a clause
    * word outside parentheses, and get its text.
    */
   private String expression() throws RecognitionException, TokenStreamException {
      StringBuilder buf = new StringBuilder();
      int depth = 0;
      String last = null;

      // A semicolon ends an expression at any depth.
      while(LA(1) != Token.EOF_TYPE && LA(1) != SQLLexer.SEMI) {
         int type = LA(1);
         String text = LT(1).getText();

         // Inside parentheses commas and clause words belong to the expression, so "in (1, 2)" is
         // not cut at its comma.
         if(depth == 0 && (type == SQLLexer.COMMA || type == SQLLexer.RPAREN ||
            type == SQLLexer.IDENT && isClause(text)))
         {
            break;
         }

         // a name after a complete operand starts an alias
         if(depth == 0 && last != null && type == SQLLexer.IDENT &&
            !isOperator(last) && !isOperator(text) && !last.equals(".") &&
            !last.equals("("))
         {
            break;
         }

         if(type == SQLLexer.LPAREN) {
            depth++;
         }
         else if(type == SQLLexer.RPAREN) {
            depth--;
         }

         // No space after "." or "(", or before ".", ")" or ","; "(" sticks to a preceding name,
         // so "f (x)" becomes "f(x)" but "in (" keeps its space.
         boolean tight = last == null || last.equals(".") || last.equals("(") ||
            text.equals(".") || text.equals(")") || text.equals(",") ||
            text.equals("(") && last != null && !isOperator(last);
         buf.append(tight ? "" : " ").append(text);
         // Operator words are kept in lower case so the later "." and "(" checks see only symbol
         // text.
         last = type == SQLLexer.IDENT && isOperator(text) ? text.toLowerCase() : text;
         consume();
      }

      // An empty expression is an error, so "select from t" throws at from.
      if(buf.length() == 0) {
         throw new NoViableAltException(LT(1), getFilename());
      }

      return buf.toString();
   }

   /**
    * Check if a token is an operator word or symbol, after which an operand
    * follows.
    */
   private static boolean isOperator(String text) {
      String low = text.toLowerCase();
      // A name after any of these words or symbols continues the expression; the first-character
      // test covers symbols such as "<=", "<>", "!=" and "||".
      return low.equals("and") || low.equals("or") || low.equals("not") ||
         low.equals("like") || low.equals("in") || low.equals("is") ||
         low.equals("between") || low.equals("null") || low.equals("exists") ||
         low.equals("case") || low.equals("when") || low.equals("then") ||
         low.equals("else") || low.equals("end") || low.equals("select") ||
         low.equals("distinct") || low.equals(",") || low.equals("*") ||
         text.length() > 0 && "=<>!+-/%|".indexOf(text.charAt(0)) >= 0;
   }

   private static boolean isClause(String text) {
      for(int i = 0; i < CLAUSES.length; i++) {
         if(CLAUSES[i].equalsIgnoreCase(text)) {
            return true;
         }
      }

      return false;
   }

   private boolean isWord(int k, String word) throws TokenStreamException {
      // Clause words are lexed as identifiers, so both the type and the text must match.
      return LA(k) == SQLLexer.IDENT && word.equalsIgnoreCase(LT(k).getText());
   }

   private void matchWord(String word) throws RecognitionException, TokenStreamException {
      if(!isWord(1, word)) {
         throw new NoViableAltException(LT(1), getFilename());
      }

      consume();
   }

   /**
    * Read the next token, printing it when debugging.
    */
   @Override
   public void consume() throws TokenStreamException {
      if(debug) {
         // The token name is looked up by the type of the token about to be consumed.
         System.out.println("token: " + SQLLexer.TOKEN_NAMES[LA(1)] + " " + LT(1).getText());
      }

      super.consume();
   }

   private boolean debug = false;
}
