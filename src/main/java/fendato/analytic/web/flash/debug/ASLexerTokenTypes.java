/*
 * Defines integer token type codes as interface constants, one per keyword, punctuation mark,
 * operator, literal and comment kind. Every value is distinct: EOF is 1, and the others run
 * without gaps from 3 to 73.
 */
package fendato.analytic.web.flash.debug;

public interface ASLexerTokenTypes {
	/**
	 * No constant here takes the value 2, so code must not treat 2 as a known token type.
	 */
	int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	/**
	 * Codes 4 through 9 belong to the keyword tokens.
	 */
	int PUBLIC = 4;
	int PRIVATE = 5;
	int STATIC = 6;
	int FUNCTION = 7;
	int RETURN = 8;
	int INTERFACE = 9;
	int IDENT = 10;
	int WS = 11;
	int SEMI = 12;
	int EQ = 13;
	int COMMA = 14;
	int BSLASH = 15;
	int LBRACK = 16;
	int RBRACK = 17;
	int LBRACE = 18;
	int RBRACE = 19;
	int LPAREN = 20;
	int RPAREN = 21;
	int APOSTROPHE = 22;
	int QUOTE = 23;
	int QUESTION = 24;
	int COLON = 25;
	int AT = 26;
	int AMPER = 27;
	int PLUS = 28;
	int MINUS = 29;
	int DOT = 30;
	int LT = 31;
	int GT = 32;
	int LTEQ = 33;
	int GTEQ = 34;
	int EQ2 = 35;
	int NOTEQ = 36;
	int EQ3 = 37;
	int NOTEQ2 = 38;
	int STAR = 39;
	int PERCENT = 40;
	int PLUS2 = 41;
	int MINUS2 = 42;
	int LSHIFT = 43;
	int RSHIFT = 44;
	int GT3 = 45;
	int PIPE = 46;
	int CAROT = 47;
	int EXCLAMATION = 48;
	int TILDE = 49;
	int AMPER2 = 50;
	int PIPE2 = 51;
	int PLUSEQ = 52;
	int MINUSEQ = 53;
	int TIMESEQ = 54;
	int PERCENTEQ = 55;
	int LSHIFTEQ = 56;
	int RSHIFTEQ = 57;
	int GT3EQ = 58;
	int AMPEREQ = 59;
	int PIPEEQ = 60;
	int CAROTEQ = 61;
	int DIVIDE = 62;
	int DIVIDEEQ = 63;
	/**
	 * Codes 64 and up are literal, numeric-part and comment kinds.
	 */
	int STRING_LITERAL = 64;
	int UNSIGNED_NUM_LIT = 65;
	int APPROXIMATE_NUM = 66;
	int EXACT_NUM = 67;
	int UNSIGNED_INT = 68;
	int EXPONENT = 69;
	int ESC = 70;
	int HEX_DIGIT = 71;
	int SL_COMMENT = 72;
	int ML_COMMENT = 73;
}
