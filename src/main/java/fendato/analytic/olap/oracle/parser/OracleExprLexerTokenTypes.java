/*
 * Token type numbers shared by the expression lexer and OracleExprParser, which compares LA(1)
 * against them.
 */
package fendato.analytic.olap.oracle.parser;

public interface OracleExprLexerTokenTypes {
	int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	int LPAREN = 4;
	int RPAREN = 5;
	int PLUS = 6;
	int MINUS = 7;
	int STAR = 8;
	int DIV = 9;
	int MOD = 10;
	int END = 11;
	int NUMBER = 12;
	int STRING = 13;
	int WS = 14;
}
