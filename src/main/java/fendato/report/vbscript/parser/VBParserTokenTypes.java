/*
 * Fixed integer codes for every token and tree-node kind of the VBScript grammar. Nodes keep one
 * of these codes in their type field, and the JavaScript converters branch on it by plain
 * equality. For example, the call converter tests JAVACALL, the For-Next converter tests STEP and
 * the Case converter tests EOL. Each code is distinct, so changing or reusing a value changes
 * which branch a node takes everywhere that code is compared.
 */
package fendato.report.vbscript.parser;

/**
 * Declares only constants and no methods.
 */
public interface VBParserTokenTypes {
	/**
	 * Value 2 is not assigned; the next code is 3.
	 */
	int EOF=1;
	/** null tree lookahead set */
	int NULL_TREE_LOOKAHEAD=3;
	/** Other things we make nodes for */
	int ASSIGNMENT=4;
	int NESTED_EXPRESSION=5;
	int STATEMENT=6;
	int TRANSLATE=7;
	int UNARY_OP=8;
	int LOG_OP=9;
	int MULT_OP=10;
	int ADD_OP=11;
	int REL_OP=12;
	int COMP_OP=13;
	int CONCAT_OP=14;
	int DECLARATION=15;
	int ARRAY_ELEMENT=16;
	int NON_ARRAY_ELEMENT=17;
	int BLANK_OPTIONAL=18;
	int VALID_FUNC=19;
	int PARAMETER_LIST=20;
	/** keyword tokens */
	int ELSEIF=21;
	/**
	 * EOL is compared by the Case converter, where the first one separates the case labels from
	 * the statements of that branch.
	 */
	int EOL=22;
	int DIM=23;
	int COMMA=24;
	int ERASE=25;
	int OBJ_NAME=26;
	int EXECUTE=27;
	int REDIM=28;
	int PRESERVE=29;
	int OPEN_PAREN=30;
	int CLOSE_PAREN=31;
	int CALL=32;
	/**
	 * Unlike CALL, JAVACALL makes the call converter raise the shared treat-next-array-as-function
	 * flag while it converts its arguments.
	 */
	int JAVACALL=33;
	int NEW=34;
	int EXIT=35;
	int DO=36;
	int FOR=37;
	/**
	 * FUNCTION is also the type every function block node gives itself in its constructor.
	 */
	int FUNCTION=38;
	int SUB=39;
	/** Function type tokens */
	int BOOL_FUNC_CBOOL=40;
	int BOOL_FUNC_ISARRAY=41;
	int BOOL_FUNC_ISDATE=42;
	int BOOL_FUNC_ISEMPTY=43;
	int BOOL_FUNC_ISNULL=44;
	int BOOL_FUNC_ISNUMERIC=45;
	int FLOAT_FUNC_ABS=46;
	int FLOAT_FUNC_ATN=47;
	int FLOAT_FUNC_CCUR=48;
	int FLOAT_FUNC_CDBL=49;
	int FLOAT_FUNC_COS=50;
	int FLOAT_FUNC_CSNG=51;
	int FLOAT_FUNC_EXP=52;
	int FLOAT_FUNC_LOG=53;
	int FLOAT_FUNC_RND=54;
	int FLOAT_FUNC_ROUND=55;
	int FLOAT_FUNC_SIN=56;
	int FLOAT_FUNC_SQR=57;
	int FLOAT_FUNC_TAN=58;
	int INT_FUNC_ASC=59;
	int INT_FUNC_CBYTE=60;
	int INT_FUNC_CINT=61;
	int INT_FUNC_CLNG=62;
	int INT_FUNC_DATE_DIFF=63;
	/**
	 * TIME_INTERVAL_STRING and NUM sit inside the integer-function run, so the numeric order of
	 * these codes does not follow their prefixes.
	 */
	int TIME_INTERVAL_STRING=64;
	int NUM=65;
	int INT_FUNC_DATE_PART=66;
	int INT_FUNC_INSTR=67;
	int INT_FUNC_INSTR_REV=68;
	int INT_FUNC_INT=69;
	int INT_FUNC_LBOUND=70;
	int INT_FUNC_LEN=71;
	int INT_FUNC_RGB=72;
	int INT_FUNC_SGN=73;
	int INT_FUNC_UBOUND=74;
	int INT_FUNC_WEEKDAY=75;
	int CHR_FUNC_CHR=76;
	int LOG_FUNC_WRITE=77;
	int LOG_FUNC_WRITELINE=78;
	int STR_FUNC_CSTR=79;
	int STR_FUNC_ESCAPE=80;
	int STR_FUNC_FILTER=81;
	int STR_FUNC_FORMAT_CUR=82;
	int STR_FUNC_FORMAT_DATE_TIME=83;
	int STR_FUNC_FORMAT_NUM=84;
	int STR_FUNC_FORMAT_PERCENT=85;
	int STR_FUNC_HEX=86;
	int STR_FUNC_JOIN=87;
	int STR_FUNC_LCASE=88;
	int STR_FUNC_LEFT=89;
	int STR_FUNC_MONTHNAME=90;
	int STR_FUNC_MID=91;
	int STR_FUNC_OCT=92;
	int STR_FUNC_REPLACE=93;
	int STR_FUNC_RIGHT=94;
	int STR_FUNC_SPACE=95;
	int STR_FUNC_SPLIT=96;
	int STR_FUNC_STR_COMP=97;
	int STR_FUNC_STR_REVERSE=98;
	int STR_FUNC_TRIM=99;
	int STR_FUNC_UCASE=100;
	int STR_FUNC_UNESCAPE=101;
	int STR_FUNC_WEEKDAYNAME=102;
	int DATE_FUNC_CDATE=103;
	int DATE_FUNC_DATE=104;
	int DATE_FUNC_DATE_ADD=105;
	int DATE_FUNC_DATE_PART=106;
	int DATE_FUNC_DATE_SERIAL=107;
	int DATE_FUNC_DATE_VALUE=108;
	int DATE_FUNC_TIME_SERIAL=109;
	int DATE_FUNC_TIME_VALUE=110;
	int ANY_EVAL=111;
	int ARRAY_FUNC=112;
	int OBJ_ID_FUNC_GET_LOCALE=113;
	int OBJ_PIC_FUNC_LOAD_PICTURE=114;
	/** Derivatives */
	int DER_FUNC_SEC=115;
	/**
	 * The derivative function codes run on directly after the object functions, from 115 to 135.
	 */
	int DER_FUNC_COSEC=116;
	int DER_FUNC_COTAN=117;
	int DER_FUNC_ARCSIN=118;
	int DER_FUNC_ARCCOS=119;
	int DER_FUNC_ARCSEC=120;
	int DER_FUNC_ARCCOSEC=121;
	int DER_FUNC_ARCCOTAN=122;
	int DER_FUNC_HSIN=123;
	int DER_FUNC_HCOS=124;
	int DER_FUNC_HTAN=125;
	int DER_FUNC_HSEC=126;
	int DER_FUNC_HCOSEC=127;
	int DER_FUNC_HCOTAN=128;
	int DER_FUNC_HARCSIN=129;
	int DER_FUNC_HARCCOS=130;
	int DER_FUNC_HARCTAN=131;
	int DER_FUNC_HARCSEC=132;
	int DER_FUNC_HARCCOSEC=133;
	int DER_FUNC_HARCCOTAN=134;
	int DER_FUNC_LOGN=135;
	/** operator tokens */
	int DOT=136;
	int LOR=137;
	int LAND=138;
	int LXOR=139;
	int EQUAL=140;
	int NOT_EQUAL=141;
	int LT=142;
	int GT=143;
	int LTE=144;
	int GTE=145;
	int PLUS=146;
	int MINUS=147;
	int OR=148;
	int MUL=149;
	int DIV=150;
	int MOD=151;
	int CONCAT=152;
	/**
	 * Codes from BOOL onward name literals, named constants, block keywords and lexer pieces
	 * rather than operators.
	 */
	int BOOL=153;
	int HEX_NUM=154;
	int OCT_NUM=155;
	int LNOT=156;
	int QUOTED_STRING=157;
	int TRISTATE_CONSTANT=158;
	int COLOR_CONSTANT=159;
	int DATE_TIME_CONSTANT=160;
	int DATE_FORMAT_CONSTANT=161;
	int STRING_CONSTANT=162;
	int NOTHING=163;
	int IF=164;
	int THEN=165;
	int END=166;
	/**
	 * ELSE and ELSEIF (21) are the types that the Else and ElseIf nodes assign in their
	 * constructors.
	 */
	int ELSE=167;
	int TO=168;
	int NEXT=169;
	/**
	 * STEP marks the optional Step child of a For-Next node; when it is absent, that converter
	 * computes a direction of its own.
	 */
	int STEP=170;
	int LOOP=171;
	int WHILE=172;
	int UNTIL=173;
	int EACH=174;
	int IN=175;
	int PUBLIC=176;
	int DEFAULT=177;
	int PRIVATE=178;
	int SELECT=179;
	int CASE=180;
	int BYVAL=181;
	int BYREF=182;
	int WEND=183;
	int WHITE_SPACE=184;
	int CHARACTER=185;
	int DIGIT=186;
	int SET=187;
	int OPEN_BRAC=188;
	int CLOSE_BRAC=189;
	int SEMI=190;
	int COLON=191;
	int FLOAT_NUM=192;
	int EXP_NUM=193;
	int EXPONENT=194;
	int RED=195;
	int GREEN=196;
	int YELLOW=197;
	int BLUE=198;
	int CYAN=199;
	int MAGENTA=200;
	int WHITE=201;
	int MONDAY=202;
	int TUESDAY=203;
	int WEDNESDAY=204;
	int THURSDAY=205;
	int FRIDAY=206;
	int SATURDAY=207;
	int USESYSTEMDOW=208;
	int FIRSTJAN1=209;
	int FIRSTFOURDAYS=210;
	int FIRSTFULLWEEK=211;
	int SHORTDATE=212;
	int SHORTTIME=213;
	int LONGDATE=214;
	int LONGTIME=215;
	int CR=216;
	int FORMFEED=217;
	int NEWLINE=218;
	int NULLCHAR=219;
	int NULLSTRING=220;
	int TAB=221;
	int VERTICAL=222;
	int VBTRUE=223;
	int VBFALSE=224;
	int TIME_INTERVAL=225;
	int DATE_FUNC_NOW=226;
	int DATE_FUNC_TIME=227;
	int HOUR=228;
	int MINUTE=229;
	int MONTH=230;
	int YEAR=231;
	int SECOND=232;
	int INT_FUNC_FIX=233;
	int RANDOMIZE=234;
	int SL_COMMENT=235;
	int JCOMMENT_START=236;
	int JCOMMENT_END=237;
	int JCOMMENT=238;
}
