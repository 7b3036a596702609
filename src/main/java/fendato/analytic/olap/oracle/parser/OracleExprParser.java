/*
 * Parses arithmetic expressions over numbers and strings into ANTLR syntax trees, using one token
 * of lookahead. expr handles + and - and calls mexpr for each operand. mexpr handles *, / and %
 * and calls atom for each operand. atom accepts a signed number, a string, or a parenthesised
 * expr, which leads back into expr. Each rule leaves its subtree in returnAST, and the calling
 * rule reads it right after the call. Each operator is made the root over the tree built so far,
 * so operators of one level group to the left.
 */
package fendato.analytic.olap.oracle.parser;

import antlr.ASTPair;
import antlr.LLkParser;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.collections.AST;
import antlr.collections.impl.BitSet;

public class OracleExprParser extends LLkParser implements
		OracleExprLexerTokenTypes {
	/**
	 * The constructors that take k set the token names and the AST factory that every rule uses;
	 * the public constructors fix the lookahead at 1.
	 */
	protected OracleExprParser(TokenBuffer tokenBuf, int k) {
		super(tokenBuf, k);
		tokenNames = _tokenNames;
		astFactory = new antlr.ASTFactory();
	}

	public OracleExprParser(TokenBuffer tokenBuf) {
		this(tokenBuf, 1);
	}

	protected OracleExprParser(TokenStream in, int k) {
		super(in, k);
		tokenNames = _tokenNames;
		astFactory = new antlr.ASTFactory();
	}

	public OracleExprParser(TokenStream in) {
		this(in, 1);
	}

	/**
	 * Like the other constructors, this one uses one token of lookahead and installs the same
	 * token names and AST factory.
	 */
	public OracleExprParser(ParserSharedInputState state) {
		super(state, 1);
		tokenNames = _tokenNames;
		astFactory = new antlr.ASTFactory();
	}

	/** additive-expr */
	public final void expr() throws RecognitionException, TokenStreamException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST expr_AST = null;

		try { // for error handling
			mexpr();
			astFactory.addASTChild(currentAST, returnAST);
			{
				_loop3: do {
					// The loop repeats while the next token is + or -. For "1-2+3", - becomes the
					// root over 1 and takes 2 as its child. Then + becomes the root over that tree
					// and takes 3, giving (+ (- 1 2) 3).
					if ((LA(1) == PLUS || LA(1) == MINUS)) {
						{
							switch (LA(1)) {
							case PLUS: {
								AST tmp1_AST = null;
								tmp1_AST = astFactory.create(LT(1));
								astFactory.makeASTRoot(currentAST, tmp1_AST);

								match(PLUS);
								break;
							}
							case MINUS: {
								AST tmp2_AST = null;
								tmp2_AST = astFactory.create(LT(1));
								astFactory.makeASTRoot(currentAST, tmp2_AST);

								match(MINUS);
								break;
							}
							default: {
								throw new antlr.NoViableAltException(LT(1),
										getFilename());
							}
							}
						}
						mexpr();
						astFactory.addASTChild(currentAST, returnAST);
					} else {
						break _loop3;
					}

				} while (true);
			}
			expr_AST = currentAST.root;
		} catch (RecognitionException ex) {
			// On a recognition error the rule reports it, skips the bad token, then skips tokens
			// until one in its recovery set. expr_AST stays null, so the caller attaches a null
			// subtree.
			reportError(ex);
			consume();
			consumeUntil(_tokenSet_0);
		}
		returnAST = expr_AST;
	}

	/** Multiplicative-expr() */
	public final void mexpr() throws RecognitionException, TokenStreamException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST mexpr_AST = null;

		try { // for error handling
			atom();
			astFactory.addASTChild(currentAST, returnAST);
			{
				_loop7: do {
					// This range test works only because STAR, DIV and MOD have consecutive type
					// numbers, 8 to 10.
					if ((LA(1) >= STAR && LA(1) <= MOD)) {
						{
							switch (LA(1)) {
							case STAR: {
								AST tmp3_AST = null;
								tmp3_AST = astFactory.create(LT(1));
								astFactory.makeASTRoot(currentAST, tmp3_AST);

								match(STAR);
								break;
							}
							case DIV: {
								AST tmp4_AST = null;
								tmp4_AST = astFactory.create(LT(1));
								astFactory.makeASTRoot(currentAST, tmp4_AST);

								match(DIV);
								break;
							}
							case MOD: {
								AST tmp5_AST = null;
								tmp5_AST = astFactory.create(LT(1));
								astFactory.makeASTRoot(currentAST, tmp5_AST);

								match(MOD);
								break;
							}
							default: {
								throw new antlr.NoViableAltException(LT(1),
										getFilename());
							}
							}
						}
						atom();
						astFactory.addASTChild(currentAST, returnAST);
					} else {
						break _loop7;
					}

				} while (true);
			}
			mexpr_AST = currentAST.root;
		} catch (RecognitionException ex) {
			reportError(ex);
			consume();
			consumeUntil(_tokenSet_1);
		}
		returnAST = mexpr_AST;
	}

	public final void atom() throws RecognitionException, TokenStreamException {

		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST atom_AST = null;

		try { // for error handling
			switch (LA(1)) {
			case PLUS:
			case MINUS:
			case NUMBER: {
				{
					// A leading sign becomes the root and the NUMBER its only child, so "-5" gives
					// (- 5). A sign is accepted only before a number, never before a string or a
					// parenthesis.
					switch (LA(1)) {
					case PLUS: {
						AST tmp6_AST = null;
						tmp6_AST = astFactory.create(LT(1));
						astFactory.makeASTRoot(currentAST, tmp6_AST);

						match(PLUS);
						break;
					}
					case MINUS: {
						AST tmp7_AST = null;
						tmp7_AST = astFactory.create(LT(1));
						astFactory.makeASTRoot(currentAST, tmp7_AST);

						match(MINUS);
						break;
					}
					case NUMBER: {
						break;
					}
					default: {
						throw new antlr.NoViableAltException(LT(1),
								getFilename());
					}
					}
				}
				{
					AST tmp8_AST = null;
					tmp8_AST = astFactory.create(LT(1));
					astFactory.addASTChild(currentAST, tmp8_AST);

					match(NUMBER);
				}
				atom_AST = currentAST.root;
				break;
			}
			case STRING: {
				{
					AST tmp11_AST = null;
					tmp11_AST = astFactory.create(LT(1));
					astFactory.addASTChild(currentAST, tmp11_AST);

					match(STRING);
				}
				atom_AST = currentAST.root;
				break;
			}
			case LPAREN: {
				// The parentheses are matched but never added to the tree, so grouping shows only
				// in the shape of the subtree that expr returns.
				Object tmp12_AST = null;
				tmp12_AST = astFactory.create(LT(1));
				match(LPAREN);
				expr();
				astFactory.addASTChild(currentAST, returnAST);
				Object tmp13_AST = null;
				tmp13_AST = astFactory.create(LT(1));
				match(RPAREN);
				atom_AST = currentAST.root;
				break;
			}
			default: {
				throw new antlr.NoViableAltException(LT(1), getFilename());
			}
			}
		} catch (RecognitionException ex) {
			reportError(ex);
			consume();
			consumeUntil(_tokenSet_2);
		}
		returnAST = atom_AST;
	}

	/**
	 * Each name sits at the index of its token type, so this order must track the numbers in
	 * OracleExprLexerTokenTypes.
	 */
	public static final String[] _tokenNames = { "<0>", "EOF", "<2>",
			"NULL_TREE_LOOKAHEAD", "LPAREN", "RPAREN", "PLUS", "MINUS", "STAR",
			"DIV", "MOD", "END", "NUMBER", "STRING", "WS" };

	/**
	 * These are the recovery sets for expr, mexpr and atom, in that order, which consumeUntil uses
	 * after an error.
	 */
	private static final long[] _tokenSet_0_data_ = { 32L, 0L };
	public static final BitSet _tokenSet_0 = new BitSet(_tokenSet_0_data_);
	private static final long[] _tokenSet_1_data_ = { 224L, 0L };
	public static final BitSet _tokenSet_1 = new BitSet(_tokenSet_1_data_);
	private static final long[] _tokenSet_2_data_ = { 2016L, 0L };
	public static final BitSet _tokenSet_2 = new BitSet(_tokenSet_2_data_);

}
