/*
 * Translates VBScript source into JavaScript by tokenizing it with VBLexer, prescanning the tokens
 * for Function and Sub names, then parsing them by recursive descent into a tree of VB nodes whose
 * convertToJS produces the output. Statement parsers call statements() with the words that end
 * their block, and each block parser consumes its own closing words, so an inner End If is already
 * gone before an enclosing Function sees End. Expressions go through binary() over the LEVELS
 * precedence table down to unary() and primary(), and reference() handles names, indexes, member
 * access and calls. Shared state is the token cursor pos, the current function name that maps
 * return assignments to ret_var, and the sets of array and function names that decide between
 * brackets and call parentheses.
 */
package fendato.report.vbscript.parser;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * VBParser reads VBScript and builds the tree of VB nodes, which translates
 * itself to JavaScript. It is a recursive descent parser over the tokens of
 * VBLexer; a construct it doesn't know becomes a VBUnsupportedNode, reported
 * by the tree's warning message.
 */
public class VBParser implements VBParserTokenTypes {
   /**
    * Translate a VBScript to JavaScript.
    * @param vb the VBScript source.
    * @return the JavaScript source.
    */
   public static String translate(String vb) {
      // Each call builds a fresh parser, so the array and function name sets of one script never
      // carry over to another; a syntax error surfaces as the RuntimeException thrown by expect or
      // expectWord.
      return new VBParser(vb).parse().convertToJS();
   }

   /**
    * Create a parser of a script.
    */
   public VBParser(String vb) {
      // Tokenizing happens eagerly here; after this, parsing only moves pos over this Vector.
      tokens = new VBLexer(vb).tokenize();

      // the functions and subs, callable before their definition
      for(int i = 1; i < tokens.size(); i++) {
         String w = ((Token) tokens.get(i - 1)).text;
         Token name = (Token) tokens.get(i);

         if(name.type == IDENT && (w.equalsIgnoreCase("function") || w.equalsIgnoreCase("sub"))) {
            functions.add(name.text.toLowerCase());
         }
      }
   }

   /**
    * Parse the script.
    * @return the root of the tree.
    */
   public VBASTNode parse() {
      VBRootNode root = new VBRootNode(STATEMENT, "Root");

      while(!at(EOF)) {
         // With an empty end word list, statements() returns only when the cursor reaches EOF,
         // taking in Function and Sub definitions and plain statements alike at top level.
         statements(root, new String[0]);

         if(!at(EOF)) {
            // a block end with no block: dropped with a warning
            root.addChild(new VBUnsupportedNode(UNARY_OP, next().text));
         }
      }

      return root;
   }

   /**
    * Parse statements into a parent until EOF or a line starting with one of
    * the given end words.
    */
   private void statements(VBASTNode parent, String[] ends) {
      while(true) {
         // Blank lines and colon separators are skipped before each statement, which is how a: b
         // on one line becomes two statements.
         skipEOL();

         // End words match only identifier tokens through word(), so the string "Next" never
         // closes a For; the end word itself is left unread for the caller's expectWord.
         if(at(EOF) || atWord(ends)) {
            return;
         }

         VBASTNode stmt = statement();

         if(stmt != null) {
            // Each parsed statement is paired with an EOL terminal node, so the parent's children
            // alternate between statement and line end.
            parent.addChild(stmt);
            parent.addChild(new VBTerminalNodeEOL());
         }
      }
   }

   /**
    * Parse one statement.
    */
   private VBASTNode statement() {
      // Dispatch is on the lowercased first word; anything not listed falls through to
      // assignmentOrCall.
      String w = word();

      if(w.equals("dim") || w.equals("public") || w.equals("private") ||
         w.equals("const"))
      {
         // Public Const x = 1 drops both modifier words, and Private Function f() is redirected to
         // the Function parser, while every other modifier form is parsed as a variable list by
         // dim().
         next();

         if(word().equals("const")) {
            next();
         }

         if(word().equals("function") || word().equals("sub")) {
            return statement();
         }

         return dim();
      }
      else if(w.equals("redim")) {
         return redim();
      }
      else if(w.equals("if")) {
         return ifStatement();
      }
      else if(w.equals("for")) {
         // For is consumed here, so forNext starts at the loop variable while forEach still has
         // Each to drop.
         next();

         if(word().equals("each")) {
            return forEach();
         }

         return forNext();
      }
      else if(w.equals("do")) {
         return doLoop();
      }
      else if(w.equals("while")) {
         next();
         // While ... Wend reuses the while-block node of Do While, with the body parsed until the
         // word Wend and a WEND close-block child after it.
         VBStatementNodeWhileBlock node = new VBStatementNodeWhileBlock();
         node.addChild(expression());
         statements(node, new String[] {"wend"});
         expectWord("wend");
         node.addChild(new VBTerminalNodeCloseBlock(WEND));
         return node;
      }
      else if(w.equals("select")) {
         return select();
      }
      else if(w.equals("function") || w.equals("sub")) {
         return function();
      }
      else if(w.equals("exit")) {
         next();
         // Exit Do and Exit For map to their own types, Exit Function to FUNCTION, and any other
         // word, such as Sub, to SUB.
         String what = next().text.toLowerCase();
         int type = what.equals("do") ? DO : what.equals("for") ? FOR :
            what.equals("function") ? FUNCTION : SUB;
         return new VBTerminalNodeExit(type);
      }
      else if(w.equals("call")) {
         next();
         // Call forces parentheses: reference(true) appends () when the name has no suffix or ends
         // in a member name, so Call o.Refresh gives o.Refresh().
         return reference(true);
      }
      else if(w.equals("set")) {
         // The Set keyword is dropped and the rest is parsed like a plain assignment.
         next();
         return assignmentOrCall();
      }
      else if(w.equals("erase")) {
         next();
         // Erase takes just the next token's text as the array name.
         return new VBStatementNodeErase(ERASE, next().text);
      }
      else if(w.equals("execute")) {
         next();
         VBStatementNodeExecute node = new VBStatementNodeExecute();
         node.addChild(expression());
         return node;
      }
      else if(w.equals("option")) {
         // Option lines are discarded whole and kept only as an unsupported node, so the tree's
         // warning reports them.
         skipLine();
         return new VBUnsupportedNode(SL_COMMENT, "Option");
      }
      else if(w.equals("on") || w.equals("randomize")) {
         // On Error and Randomize lines are likewise skipped up to the line end and reported as
         // unsupported.
         skipLine();
         return new VBUnsupportedNode(w.equals("on") ? STATEMENT : RANDOMIZE,
                                      w.equals("on") ? "On Error" : "Randomize");
      }

      return assignmentOrCall();
   }

   /**
    * Dim a, b(3): a is undefined, b an array of 4 elements.
    */
   private VBASTNode dim() {
      // Dim a, b(3) emits var a, b = new Array((3) + 1): the bound is the last index, so 3 gives
      // four elements, and b is recorded in arrays so b(i) later becomes b[i].
      VBStatementNode node = new VBStatementNode();
      node.addChild(text(DECLARATION, "var "));

      while(true) {
         String name = next().text;
         node.addChild(text(OBJ_NAME, name));

         if(at(OPEN_PAREN)) {
            next();
            // The name is registered before the bound is read, so even Dim b() with no bound makes
            // a later b(...) an index.
            arrays.add(name.toLowerCase());

            if(at(CLOSE_PAREN)) {
               node.addChild(text(NEW, " = new Array()"));
            }
            else {
               node.addChild(text(NEW, " = new Array(("));
               node.addChild(expression());
               node.addChild(text(NEW, ") + 1)"));
            }

            // Only one bound expression is read before the closing parenthesis is required.
            expect(CLOSE_PAREN);
         }
         else if(at(EQUAL)) {
            // Const name = value
            next();
            node.addChild(text(ASSIGNMENT, " = "));
            node.addChild(expression());
         }

         // A comma continues the list; anything else ends the declaration with the cursor left on
         // that token.
         if(!at(COMMA)) {
            return node;
         }

         next();
         node.addChild(text(COMMA, ", "));
      }
   }

   /**
    * ReDim [Preserve] a(n): a new array, or the array resized.
    */
   private VBASTNode redim() {
      next();
      // Preserve is optional; with it the existing array keeps its elements and only its length
      // changes.
      boolean preserve = word().equals("preserve");

      if(preserve) {
         next();
      }

      String name = next().text;
      // The name joins arrays so a later a(i) is emitted as a[i], even when no Dim declared it.
      arrays.add(name.toLowerCase());
      VBStatementNode node = new VBStatementNode();
      expect(OPEN_PAREN);
      // ReDim Preserve a(5) emits a.length = (5) + 1, and ReDim a(5) emits a = new Array((5) + 1);
      // both give six elements.
      node.addChild(text(REDIM, preserve ? name + ".length = (" : name + " = new Array(("));
      node.addChild(expression());
      node.addChild(text(REDIM, preserve ? ") + 1" : ") + 1)"));
      expect(CLOSE_PAREN);
      return node;
   }

   /**
    * If ... Then ... [ElseIf ...] [Else ...] End If, or the one line form.
    */
   private VBASTNode ifStatement() {
      next();
      VBASTNode cond = expression();
      expectWord("then");

      // Anything after Then on the same line selects the one line form; a line end selects the
      // block form below.
      if(!at(EOL) && !at(EOF)) {
         VBStatementNodeIfElseLine line = new VBStatementNodeIfElseLine();
         line.addChild(cond);
         VBStatementNodeIfElseLineSubBlock sub = new VBStatementNodeIfElseLineSubBlock();
         // The branch statements stop at Else or the line end, and Else is then checked by word,
         // so If a Then b Else c splits into two sub-blocks.
         lineStatements(sub);
         line.addChild(sub);

         if(word().equals("else")) {
            next();
            VBStatementNodeElse els = new VBStatementNodeElse();
            VBStatementNodeIfElseLineSubBlock esub = new VBStatementNodeIfElseLineSubBlock();
            lineStatements(esub);
            els.addChild(esub);
            line.addChild(els);
         }

         return line;
      }

      // Each branch body stops at ElseIf, Else or End, and each branch gets its own IF close-block
      // child, so every branch ends as a separate block.
      String[] ends = {"elseif", "else", "end"};
      VBStatementNodeIfElseBlock node = new VBStatementNodeIfElseBlock();
      node.addChild(cond);
      statements(node, ends);
      node.addChild(new VBTerminalNodeCloseBlock(IF));

      while(word().equals("elseif")) {
         next();
         VBStatementNodeElseIf elif = new VBStatementNodeElseIf();
         elif.addChild(expression());
         expectWord("then");
         statements(elif, ends);
         elif.addChild(new VBTerminalNodeCloseBlock(IF));
         node.addChild(elif);
      }

      if(word().equals("else")) {
         next();
         VBStatementNodeElse els = new VBStatementNodeElse();
         statements(els, ends);
         els.addChild(new VBTerminalNodeCloseBlock(IF));
         node.addChild(els);
      }

      // Both End and If are required; a missing End If throws with the line and text of the token
      // found instead.
      expectWord("end");
      expectWord("if");
      return node;
   }

   /**
    * The statements of a one line If, separated by colons, up to Else or the
    * end of the line.
    */
   private void lineStatements(VBASTNode parent) {
      // Stopping at the word Else leaves it for ifStatement; assignmentOrCall also refuses to read
      // Else as a call argument, so a bare call before Else still works.
      while(!at(EOL) && !at(EOF) && !word().equals("else")) {
         parent.addChild(statement());
         // Each statement here is closed by a literal semicolon and newline text node rather than
         // an EOL node.
         parent.addChild(text(SEMI, ";\n"));

         // A colon separates statements inside the one line form: If a Then b: c puts both b and c
         // under the condition.
         if(at(COLON)) {
            next();
         }
      }
   }

   /**
    * For i = a To b [Step s] ... Next.
    */
   private VBASTNode forNext() {
      // Children come in order: loop variable, start, end, an optional step node, then the body
      // statements.
      VBStatementNodeForNextBlock node = new VBStatementNodeForNextBlock();
      // The loop variable is the next token's raw text, taken without checking that it is an
      // identifier.
      node.addChild(text(OBJ_NAME, next().text));
      expect(EQUAL);
      node.addChild(expression());
      expectWord("to");
      node.addChild(expression());

      if(word().equals("step")) {
         next();
         VBStatementNodeStep step = new VBStatementNodeStep();
         step.addChild(expression());
         node.addChild(step);
      }

      statements(node, new String[] {"next"});
      expectWord("next");

      // Next may repeat the loop variable, as in Next i; it is skipped without checking that it
      // matches.
      if(at(IDENT)) {
         next();
      }

      return node;
   }

   /**
    * For Each x In list ... Next.
    */
   private VBASTNode forEach() {
      next();
      VBStatementNodeForEachBlock node = new VBStatementNodeForEachBlock();
      // The loop variable gets var in front, so For Each x In list declares x in the JavaScript.
      node.addChild(text(OBJ_NAME, "var " + next().text));
      expectWord("in");
      node.addChild(expression());
      statements(node, new String[] {"next"});
      expectWord("next");

      if(at(IDENT)) {
         next();
      }

      return node;
   }

   /**
    * Do [While|Until c] ... Loop [While|Until c].
    */
   private VBASTNode doLoop() {
      next();

      // A leading condition makes a plain while block; Until wraps its condition in a negation
      // node, so Do Until n > 3 loops while !(n > 3).
      if(word().equals("while") || word().equals("until")) {
         boolean until = next().text.equalsIgnoreCase("until");
         VBStatementNodeWhileBlock node = new VBStatementNodeWhileBlock();
         node.addChild(until ? not(expression()) : expression());
         statements(node, new String[] {"loop"});
         expectWord("loop");
         node.addChild(new VBTerminalNodeCloseBlock(LOOP));
         return node;
      }

      VBStatementNodeDoLoopBlock node = new VBStatementNodeDoLoopBlock();
      // With no leading condition the body is parsed first into a holder node and the trailing
      // condition after it, but the condition child is added to the block before the body.
      VBStatementNode holder = new VBStatementNode();
      statements(holder, new String[] {"loop"});
      expectWord("loop");
      VBASTNode cond;

      if(word().equals("while") || word().equals("until")) {
         // A trailing Until or While is kept as the type of the condition node rather than negated
         // here.
         int type = next().text.equalsIgnoreCase("until") ? UNTIL : WHILE;
         cond = new VBStatementNodeWhileUntil(type);
         cond.addChild(expression());
      }
      else {
         // A bare Do ... Loop gets the text " while (true)" as its condition, so it repeats until
         // an Exit Do leaves it.
         cond = text(WHILE, " while (true)");
      }

      node.addChild(cond);
      node.addChild(holder);
      return node;
   }

   /**
    * Select Case x ... Case a, b ... Case Else ... End Select.
    */
   private VBASTNode select() {
      next();
      // Select must be followed by Case; the tested expression becomes the block's first child.
      expectWord("case");
      VBStatementNodeSelectBlock node = new VBStatementNodeSelectBlock();
      node.addChild(expression());
      String[] ends = {"case", "end"};
      // The tested expression ends at a line end, which has to be skipped before word() can see
      // the first Case.
      skipEOL();

      // Each Case body ends at the next Case or at End; inner blocks consume their own End words,
      // so only End Select reaches this loop's exit.
      while(word().equals("case")) {
         next();

         // Case Else gets its own sub-block with no labels and no close-block child.
         if(word().equals("else")) {
            next();
            VBStatementNodeCaseElseSubBlock els = new VBStatementNodeCaseElseSubBlock();
            statements(els, ends);
            node.addChild(els);
            continue;
         }

         // the labels, then an EOL, then the statements
         VBStatementNodeCaseSubBlock sub = new VBStatementNodeCaseSubBlock();
         // Labels are comma separated, so Case 1, 2 gives two label children, then an EOL node
         // sits between the labels and the body statements.
         sub.addChild(expression());

         while(at(COMMA)) {
            next();
            sub.addChild(expression());
         }

         sub.addChild(new VBTerminalNodeEOL());
         statements(sub, ends);
         sub.addChild(new VBTerminalNodeCloseBlock(CASE));
         node.addChild(sub);
      }

      expectWord("end");
      expectWord("select");
      return node;
   }

   /**
    * Function f(a, b) ... End Function, or a Sub. Assigning to the function
    * name sets the value it returns.
    */
   private VBASTNode function() {
      // The keyword decides whether assignments to the name mean a return value; a Sub never gets
      // one.
      boolean func = next().text.equalsIgnoreCase("function");
      String name = next().text;
      VBStatementNodeFunctionBlock node = new VBStatementNodeFunctionBlock(name);
      VBStatementNodeArgList args = new VBStatementNodeArgList();

      if(at(OPEN_PAREN)) {
         next();

         while(!at(CLOSE_PAREN) && !at(EOF)) {
            // ByVal and ByRef are dropped and only the parameter names kept, so both passing modes
            // become plain JavaScript parameters.
            if(word().equals("byval") || word().equals("byref")) {
               next();
            }

            args.addChild(text(OBJ_NAME, next().text));

            if(at(COMMA)) {
               next();
            }
         }

         expect(CLOSE_PAREN);
      }

      node.addChild(args);
      // funcName is saved and restored around the body so the value from before this definition is
      // back once it is parsed; inside a Sub it is null, so assigning to the Sub's name stays a
      // normal assignment.
      String ofunc = funcName;
      funcName = func ? name.toLowerCase() : null;
      // The body ends at the first End seen at this level; End If, End Select and other inner ends
      // are consumed by their own parsers first.
      statements(node, new String[] {"end"});
      funcName = ofunc;
      expectWord("end");
      // The word after End is consumed without checking whether it is Function or Sub.
      next();
      node.addChild(new VBTerminalNodeCloseBlock(FUNCTION));
      // functions is a set, so adding a name the constructor's prescan already found changes
      // nothing.
      functions.add(name.toLowerCase());
      return node;
   }

   /**
    * An assignment (a = 1, o.p = 2, a(1) = 3) or a call (f 1, 2).
    */
   private VBASTNode assignmentOrCall() {
      // Inside function f, f = x + 1 becomes ret_var = x + 1: the name matches case-insensitively,
      // and both it and the equals sign are consumed before the value is parsed.
      if(at(IDENT) && funcName != null && peek(1).type == EQUAL &&
         tok().text.equalsIgnoreCase(funcName))
      {
         next();
         next();
         VBStatementNode node = new VBStatementNode();
         node.addChild(text(ASSIGNMENT, "ret_var = "));
         node.addChild(expression());
         return node;
      }

      // a name assigned as a whole is a variable: parentheses after it index it
      if(at(IDENT) && peek(1).type == EQUAL) {
         // After x = Split(s, ",") a later x(0) is emitted as x[0]; this holds for any name
         // assigned whole, scalars included.
         arrays.add(tok().text.toLowerCase());
      }

      // reference(false) parses the whole target, indexes and member names included, so o.p = 2
      // and a(1) = 3 reach the equals check with their full left side.
      VBASTNode ref = reference(false);

      // This equals sign is an assignment, not a comparison, because the target was parsed by
      // reference() rather than expression().
      if(at(EQUAL)) {
         next();
         VBStatementNode node = new VBStatementNode();
         node.addChild(ref);
         node.addChild(text(ASSIGNMENT, " = "));
         node.addChild(expression());
         return node;
      }
      else if(!at(EOL) && !at(EOF) && !at(COLON) && !word().equals("else")) {
         // a call without parentheses: f a, b
         VBStatementNodeArgList args = new VBStatementNodeArgList();
         args.addChild(expression());

         while(at(COMMA)) {
            next();
            args.addChild(expression());
         }

         VBStatementNode node = new VBStatementNode();
         node.addChild(ref);
         node.addChild(args);
         return node;
      }
      else if(afterMember()) {
         // a method call without arguments: rs.MoveNext
         VBStatementNode node = new VBStatementNode();
         node.addChild(ref);
         node.addChild(text(CLOSE_PAREN, "()"));
         return node;
      }

      // Otherwise the reference alone is the statement, such as a known function name to which
      // reference() has already appended ().
      return ref;
   }

   /**
    * A name with its member accesses, indexes and call arguments.
    * @param call true to call the name even without arguments.
    */
   private VBASTNode reference(boolean call) {
      // The name is consumed first; what follows decides between a built-in, Now or Date, or a
      // general reference.
      Token name = next();
      String lower = name.text.toLowerCase();
      VBASTNode node;

      // A built-in is taken only when a parenthesis follows, so a name used without arguments
      // stays a plain name; builtin() runs twice, once to test and once for the node that is kept.
      if(at(OPEN_PAREN) && builtin(lower) != null) {
         node = builtin(lower);
         next();

         // Arguments become children of the built-in node in order; a comma between them is
         // skipped only when present.
         while(!at(CLOSE_PAREN) && !at(EOF)) {
            node.addChild(expression());

            if(at(COMMA)) {
               next();
            }
         }

         expect(CLOSE_PAREN);
         return node;
      }

      // Now and Date take no arguments; an empty pair of parentheses after them is accepted and
      // dropped.
      if(lower.equals("now") || lower.equals("date")) {
         if(at(OPEN_PAREN)) {
            next();
            expect(CLOSE_PAREN);
         }

         return lower.equals("date") ? (VBASTNode) new VBFunctionNodeDate() :
            text(DATE_FUNC_NOW, "new Date()");
      }

      // the function's own name, read inside it, is the value it returns
      boolean ret = !call && lower.equals(funcName) && !at(OPEN_PAREN);
      node = text(OBJ_NAME, ret ? "ret_var" : name.text);
      boolean first = true;

      while(true) {
         if(at(OPEN_PAREN)) {
            next();
            // Only the first parenthesis straight after the name can be an index; in o.items(1)
            // the array check is about o, and after a dot a parenthesis is always a call.
            boolean array = first && arrays.contains(lower);
            VBStatementNode args = new VBStatementNode();
            Vector list = new Vector();

            while(!at(CLOSE_PAREN) && !at(EOF)) {
               list.add(expression());

               if(at(COMMA)) {
                  next();
               }
            }

            expect(CLOSE_PAREN);
            VBStatementNode ref = new VBStatementNode();
            ref.addChild(node);

            for(int i = 0; i < list.size(); i++) {
               // An index list becomes one bracket pair per argument, so a(1, 2) is emitted as
               // a[1][2], and an empty a() emits just a.
               if(array) {
                  ref.addChild(text(OPEN_BRAC, "["));
                  ref.addChild((VBASTNode) list.get(i));
                  ref.addChild(text(CLOSE_BRAC, "]"));
               }
               else {
                  // A call list is joined with commas: f(1, 2) keeps that form and f() keeps its
                  // empty parentheses.
                  ref.addChild(text(i == 0 ? OPEN_PAREN : COMMA, i == 0 ? "(" : ", "));
                  ref.addChild((VBASTNode) list.get(i));
               }
            }

            if(!array) {
               ref.addChild(text(CLOSE_PAREN, list.size() == 0 ? "()" : ")"));
            }

            node = ref;
         }
         else if(at(DOT)) {
            next();
            VBStatementNode ref = new VBStatementNode();
            ref.addChild(node);
            // The member name is appended as raw text after a dot and is not looked up in arrays
            // or functions.
            ref.addChild(text(DOT, "." + next().text));
            node = ref;
         }
         else {
            break;
         }

         first = false;
      }

      // () is appended when a forced call has no suffix or ends on a member name (Call f, Call
      // o.m), or when a known function name is used bare and not as an assignment target, as in x
      // = g giving x = g(); ret_var is left alone.
      if(call && (first || afterMember()) || !ret && first && functions.contains(lower) &&
         !at(EQUAL))
      {
         VBStatementNode ref = new VBStatementNode();
         ref.addChild(node);
         ref.addChild(text(CLOSE_PAREN, "()"));
         node = ref;
      }

      return node;
   }

   /**
    * Get the node of a built-in function, or null if it isn't one.
    */
   private VBASTNode builtin(String name) {
      // Names arrive lowercased from reference(), and each call returns a new node; fixed names
      // are tested first, then the MATH, DERIVED and STRING_FUNCS tables in that order.
      if(name.equals("len")) {
         return new VBFunctionNodeLen();
      }
      else if(name.equals("left")) {
         return new VBFunctionNodeLeft();
      }
      else if(name.equals("int")) {
         return new VBFunctionNodeInt();
      }
      else if(name.equals("instr")) {
         return new VBFunctionNodeInstr();
      }
      else if(name.equals("instrrev")) {
         return new VBFunctionNodeInstr(true);
      }
      else if(name.equals("exp")) {
         return new VBFunctionNodeExp();
      }
      else if(name.equals("isnumeric")) {
         return new VBFunctionNodeIsNumeric();
      }
      else if(name.equals("isnull")) {
         return new VBFunctionNodeIsNull();
      }
      else if(name.equals("isempty")) {
         return new VBFunctionNodeIsEmpty();
      }
      else if(name.equals("isarray")) {
         return new VBFunctionNodeIsArray();
      }
      else if(name.equals("isdate")) {
         return new VBFunctionNodeIsDate();
      }
      else if(name.equals("cdate")) {
         return new VBFunctionNodeCdate();
      }
      else if(name.equals("dateadd")) {
         return new VBFunctionNodeDateAdd();
      }
      else if(name.equals("dateserial")) {
         return new VBFunctionNodeDateSerial();
      }
      else if(name.equals("datevalue")) {
         return new VBFunctionNodeDateValue();
      }
      else if(name.equals("datepart")) {
         // DatePart keeps its own type, while Day, Month, Year, Hour, Minute and Second share the
         // same node class, told apart by the lowercase name passed in.
         return new VBFunctionNodeDatePart(DATE_FUNC_DATE_PART, "DatePart");
      }
      else if(name.equals("day") || name.equals("month") || name.equals("year") ||
         name.equals("hour") || name.equals("minute") || name.equals("second"))
      {
         return new VBFunctionNodeDatePart(STATEMENT, name);
      }
      else if(name.equals("formatdatetime")) {
         return new VBFunctionNodeFormatDate();
      }
      else if(name.equals("formatnumber")) {
         // The three Format functions share one node class, told apart by the token type passed
         // in.
         return new VBFunctionNodeFormatNumber(STR_FUNC_FORMAT_NUM);
      }
      else if(name.equals("formatcurrency")) {
         return new VBFunctionNodeFormatNumber(STR_FUNC_FORMAT_CUR);
      }
      else if(name.equals("formatpercent")) {
         return new VBFunctionNodeFormatNumber(STR_FUNC_FORMAT_PERCENT);
      }
      else if(name.equals("escape")) {
         return new VBFunctionNodeEscape(STR_FUNC_ESCAPE, "escape");
      }
      else if(name.equals("unescape")) {
         return new VBFunctionNodeEscape(STR_FUNC_UNESCAPE, "unescape");
      }
      else if(name.equals("getlocale")) {
         return new VBFunctionNodeGetLocale();
      }
      else if(name.equals("loadpicture")) {
         return new VBFunctionNodeLoadPicture();
      }

      // MATH rows hold VB name, JavaScript function and token type; the type is stored as text and
      // parsed when a row matches.
      for(int i = 0; i < MATH.length; i++) {
         if(name.equals(MATH[i][0])) {
            return new VBFunctionNodeDirectTranslation(Integer.parseInt(MATH[i][2]),
                                                       MATH[i][1]);
         }
      }

      // A DERIVED name's position is its offset from DER_FUNC_SEC, so arcsin at index 3 gets
      // DER_FUNC_SEC + 3; inserting a name there shifts every later type.
      for(int i = 0; i < DERIVED.length; i++) {
         if(name.equals(DERIVED[i])) {
            return new VBFunctionNodeDerivedMath(DER_FUNC_SEC + i);
         }
      }

      // STRING_FUNCS patterns are filled in by VBStringFunction, so UCase(s) becomes
      // String(s).toUpperCase().
      for(int i = 0; i < STRING_FUNCS.length; i++) {
         if(name.equals(STRING_FUNCS[i][0])) {
            return new VBStringFunction(STRING_FUNCS[i][1]);
         }
      }

      // null tells reference() the name is not a built-in, so it is parsed as a user name.
      return null;
   }

   /**
    * Parse an expression.
    */
   private VBASTNode expression() {
      // Level 0 of LEVELS is the loosest, Xor and Eqv, so every expression starts there and climbs
      // to tighter levels.
      return binary(0);
   }

   /**
    * Parse the binary operators of a precedence level and above.
    */
   private VBASTNode binary(int level) {
      // Past the last level, that of ^, only unary and primary expressions remain.
      if(level >= LEVELS.length) {
         return unary();
      }

      // At NOT_LEVEL, between And and the comparisons, a leading Not is flagged by a null left
      // operand instead of parsing one.
      VBASTNode left = level == NOT_LEVEL && word().equals("not") ? null : binary(level + 1);

      if(left == null) {
         next();
         // Not applies to binary at the same level, so Not a = b negates the whole comparison and
         // Not Not a nests two negations.
         return not(binary(level));
      }

      while(true) {
         String op = operator(level);

         if(op == null) {
            return left;
         }

         next();
         // Operators at one level associate left: a - b - c builds ((a - b) - c), because the
         // right operand is parsed one level up and each result becomes the new left.
         VBASTNode right = binary(level + 1);
         VBStatementNode node = new VBStatementNode();

         if(op.equals("idiv")) {
            // Integer division truncates toward zero: 7 \ 2 gives q = 3.5 and floor 3, while -7 \
            // 2 gives q = -3.5 and ceil -3.
            node.addChild(text(DIV,
               "(function(q) { return q < 0 ? Math.ceil(q) : Math.floor(q); })(("));
            node.addChild(left);
            node.addChild(text(DIV, ") / ("));
            node.addChild(right);
            node.addChild(text(DIV, "))"));
         }
         else if(op.equals("pow")) {
            // Since the right side is parsed past the last level, 2 ^ 3 ^ 2 groups left as
            // Math.pow(Math.pow(2, 3), 2).
            node.addChild(text(MUL, "Math.pow("));
            node.addChild(left);
            node.addChild(text(COMMA, ", "));
            node.addChild(right);
            node.addChild(text(MUL, ")"));
         }
         else if(op.equals("concat")) {
            // & starts from an empty string so both sides join as text: 1 & 2 gives ("" + 1 + 2),
            // which is "12", not 3.
            node.addChild(text(CONCAT, "(\"\" + "));
            node.addChild(left);
            node.addChild(text(CONCAT, " + "));
            node.addChild(right);
            node.addChild(text(CONCAT, ")"));
         }
         else {
            // Every other operator is mapped through the table and wrapped in parentheses, so a +
            // b * c comes out as (a + (b * c)) without relying on JavaScript precedence.
            node.addChild(text(OPEN_PAREN, "("));
            node.addChild(left);
            node.addChild(text(REL_OP, " " + op + " "));
            node.addChild(right);
            node.addChild(text(CLOSE_PAREN, ")"));
         }

         left = node;
      }
   }

   /**
    * Get the JavaScript operator of the current token at a level, or null.
    */
   private String operator(int level) {
      // The token text is compared case-insensitively with each VB operator of the level; quoted
      // strings are excluded, so a string "and" or "mod" is never an operator.
      Token t = tok();
      String[] ops = LEVELS[level];

      // Each level stores pairs, VB operator then JavaScript operator, hence the step of two: at
      // the comparison level <> returns != and Is returns ==.
      for(int i = 0; i < ops.length; i += 2) {
         if(t.type != QUOTED_STRING && t.text.equalsIgnoreCase(ops[i])) {
            return ops[i + 1];
         }
      }

      return null;
   }

   /**
    * Parse a unary minus or a primary expression.
    */
   private VBASTNode unary() {
      // Unary minus covers only a ^ expression: -2 ^ 2 negates Math.pow(2, 2), giving -4, while -a
      // * b negates only a.
      if(at(MINUS)) {
         next();
         VBUnaryOperatorNode node = new VBUnaryOperatorNode(UNARY_OP, "-");
         node.addChild(binary(LEVELS.length - 1));
         return node;
      }
      else if(at(PLUS)) {
         // A unary plus is dropped.
         next();
      }

      return primary();
   }

   /**
    * Parse a literal, a parenthesized expression or a reference.
    */
   private VBASTNode primary() {
      Token t = tok();
      String w = word();

      // Numbers, decimals included, are copied as text.
      if(t.type == NUM || t.type == FLOAT_NUM) {
         next();
         return text(NUM, t.text);
      }
      else if(t.type == HEX_NUM) {
         next();
         // Hex literals are lowercased and left to their own node to render.
         return new VBTerminalNodeHexNum(HEX_NUM, t.text.toLowerCase());
      }
      else if(t.type == QUOTED_STRING) {
         next();
         // Quoted strings keep their token text as the lexer produced it.
         return text(QUOTED_STRING, t.text);
      }
      else if(at(OPEN_PAREN)) {
         next();
         VBStatementNode node = new VBStatementNode();
         node.addChild(text(OPEN_PAREN, "("));
         node.addChild(expression());
         node.addChild(text(CLOSE_PAREN, ")"));
         // The closing parenthesis is checked after the inner expression, so a missing ) throws on
         // the token found in its place.
         expect(CLOSE_PAREN);
         return node;
      }
      else if(w.equals("true") || w.equals("false")) {
         next();
         return new VBTerminalNodeBoolean(BOOL, t.text);
      }
      else if(w.equals("nothing") || w.equals("null") || w.equals("empty")) {
         next();
         return new VBTerminalNodeConstant(NOTHING, t.text);
      }
      else if(w.equals("new")) {
         // New Foo becomes new Foo(), since reference(true) appends () when the class name has no
         // arguments.
         next();
         VBStatementNode node = new VBStatementNode();
         node.addChild(text(NEW, "new "));
         node.addChild(reference(true));
         return node;
      }
      else if(w.startsWith("vb") && constantType(w) > 0) {
         next();
         return new VBTerminalNodeConstant(constantType(w), t.text);
      }
      else if(t.type == IDENT) {
         return reference(false);
      }

      // Any other token is consumed and kept as an unsupported node, so primary always advances
      // and parsing can go on past it.
      next();
      return new VBUnsupportedNode(STATEMENT, t.text);
   }

   /**
    * Get the token type of a vb constant name, or 0.
    */
   private static int constantType(String name) {
      // CONSTANTS rows hold the type as text and a space-separated list of lowercase names,
      // matching the lowercase word() passed in.
      for(int i = 0; i < CONSTANTS.length; i++) {
         // Padding both the list and the name with spaces makes this a whole-word match: vbshort
         // returns 0, because " vbshort " is not in the text although vbshortdate is.
         if((" " + CONSTANTS[i][1] + " ").indexOf(" " + name + " ") >= 0) {
            return Integer.parseInt(CONSTANTS[i][0]);
         }
      }

      // 0 means not a constant; primary() tests for a type above 0.
      return 0;
   }

   /**
    * A node negating an expression.
    */
   private static VBASTNode not(VBASTNode expr) {
      // Negation is a unary ! node over the expression, used both for Not and for Do Until.
      VBUnaryOperatorNode node = new VBUnaryOperatorNode(LNOT, "!");
      node.addChild(expr);
      return node;
   }

   /**
    * A node of JavaScript text.
    */
   private static VBASTNode text(int type, String text) {
      // Every literal JavaScript fragment of the tree is a terminal node of a token type and text.
      return new VBTerminalNode(type, text);
   }

   private Token tok() {
      return (Token) tokens.get(pos);
   }

   private Token peek(int n) {
      // Looking past the end yields the last token instead of failing.
      return (Token) tokens.get(Math.min(pos + n, tokens.size() - 1));
   }

   private Token next() {
      Token t = tok();
      // The cursor never moves past the last token, so reading at the end keeps returning that
      // token and loops that stop on EOF see it again.
      pos = Math.min(pos + 1, tokens.size() - 1);
      return t;
   }

   /**
    * Check if the last token read is a member name: o.m
    */
   private boolean afterMember() {
      // After next() has read o, . and m, the cursor sits one past m, so pos - 2 is the dot; pos >
      // 1 keeps that index from going negative.
      return pos > 1 && ((Token) tokens.get(pos - 2)).type == DOT;
   }

   private boolean at(int type) {
      return tok().type == type;
   }

   /**
    * The current token as a lower case word, "" if it is a string.
    */
   private String word() {
      // Non-identifier tokens give "", so no keyword test matches a string, number or symbol.
      return tok().type == IDENT ? tok().text.toLowerCase() : "";
   }

   private boolean atWord(String[] words) {
      String w = word();

      for(int i = 0; i < words.length; i++) {
         if(w.equals(words[i])) {
            return true;
         }
      }

      return false;
   }

   private void skipEOL() {
      // Colons are treated like line ends.
      while(at(EOL) || at(COLON)) {
         next();
      }
   }

   private void skipLine() {
      // The line end itself is left for statements() to skip.
      while(!at(EOL) && !at(EOF)) {
         next();
      }
   }

   private void expect(int type) {
      if(!at(type)) {
         // A syntax error stops the whole translation as an unchecked exception carrying the
         // token's line and text.
         throw new RuntimeException("Syntax error at line " + tok().line + ": " + tok().text);
      }

      next();
   }

   private void expectWord(String w) {
      if(!word().equals(w)) {
         throw new RuntimeException("Syntax error at line " + tok().line +
                                    ": " + w + " expected, found " + tok().text);
      }

      next();
   }

   /**
    * A string function written as a method of its first argument.
    */
   private static class VBStringFunction extends VBFunctionNode {
      VBStringFunction(String pattern) {
         // The pattern is kept with the TRANSLATE type; the argument nodes that reference() adds
         // become the children read below.
         super(TRANSLATE, pattern);
      }

      /**
       * The pattern's $1, $2 ... are the arguments; a missing one is undefined.
       */
      @Override
      public String convertToJS() {
         StringBuilder js = new StringBuilder();

         // in one pass, so an argument's own text is never replaced
         for(int i = 0; i < value.length(); i++) {
            // Only a $ followed by a digit 1 to 9 is a placeholder; $0, a lone $ at the end or $
            // before another character gives n outside that range and is copied as is.
            int n = value.charAt(i) == '$' && i + 1 < value.length() ?
               value.charAt(i + 1) - '0' : -1;

            if(n > 0 && n <= 9) {
               // Mid(s, 2, 3) fills String($1).substr(($2) - 1).substring(0, $3) as
               // String(s).substr((2) - 1).substring(0, 3); Round(x) has no $2, so ($2) || 0
               // becomes (undefined) || 0 and rounds to 0 places.
               js.append(n <= children.size() ?
                  ((VBASTNode) children.elementAt(n - 1)).convertToJS() : "undefined");
               // Skips the digit just used so it is not copied too.
               i++;
            }
            else {
               js.append(value.charAt(i));
            }
         }

         return js.toString();
      }
   }

   // an identifier token, and the token types of the lexer
   static final int IDENT = OBJ_NAME;

   // binary operators by precedence, lowest first: VB operator, JavaScript operator
   private static final String[][] LEVELS = {
      {"xor", "^", "eqv", "=="},
      {"or", "||"},
      {"and", "&&"},
      {},
      {"=", "==", "<>", "!=", "<=", "<=", ">=", ">=", "<", "<", ">", ">", "is", "=="},
      {"&", "concat"},
      {"+", "+", "-", "-"},
      {"mod", "%"},
      {"\\", "idiv"},
      {"*", "*", "/", "/"},
      {"^", "pow"},
   };
   // the level of Not, between And and the comparisons
   private static final int NOT_LEVEL = 3;

   // VB name, JavaScript function, token type
   private static final String[][] MATH = {
      {"abs", "Math.abs", "46"}, {"atn", "Math.atan", "47"}, {"cos", "Math.cos", "50"},
      {"log", "Math.log", "53"}, {"rnd", "Math.random", "54"},
      {"sin", "Math.sin", "56"}, {"sqr", "Math.sqrt", "57"}, {"tan", "Math.tan", "58"},
      {"cdbl", "Number", "49"}, {"csng", "Number", "51"}, {"ccur", "Number", "48"},
      {"cstr", "String", "79"}, {"cbool", "Boolean", "40"}, {"join", "join", "87"},
      {"datediff", "dateDiff", "63"},
   };
   // the derived math functions, in token type order from DER_FUNC_SEC
   private static final String[] DERIVED = {
      "sec", "cosec", "cotan", "arcsin", "arccos", "arcsec", "arccosec", "arccotan",
      "hsin", "hcos", "htan", "hsec", "hcosec", "hcotan", "harcsin", "harccos",
      "harctan", "harcsec", "harccosec", "harccotan", "logn"};
   // VB name, JavaScript pattern with the arguments as $1, $2 ...
   private static final String[][] STRING_FUNCS = {
      {"ucase", "String($1).toUpperCase()"}, {"lcase", "String($1).toLowerCase()"},
      {"trim", "String($1).replace(/^\\s+|\\s+$/g, \"\")"},
      {"ltrim", "String($1).replace(/^\\s+/, \"\")"},
      {"rtrim", "String($1).replace(/\\s+$/, \"\")"},
      {"right", "String($1).substring(String($1).length - ($2))"},
      {"mid", "String($1).substr(($2) - 1).substring(0, $3)"},
      {"chr", "String.fromCharCode($1)"}, {"asc", "String($1).charCodeAt(0)"},
      {"cint", "Math.round(Number($1))"}, {"clng", "Math.round(Number($1))"},
      {"round", "(Math.round(($1) * Math.pow(10, ($2) || 0)) / Math.pow(10, ($2) || 0))"},
      {"space", "new Array(($1) + 1).join(\" \")"},
      {"replace", "String($1).split($2).join($3)"},
      {"split", "String($1).split(($2) === undefined ? \" \" : $2)"},
      {"ubound", "(($1).length - 1)"}, {"lbound", "0"},
      {"sgn", "(($1) < 0 ? -1 : (($1) > 0 ? 1 : 0))"},
      {"fix", "(($1) < 0 ? Math.ceil($1) : Math.floor($1))"},
      {"hex", "Number($1).toString(16).toUpperCase()"},
      {"oct", "Number($1).toString(8)"},
      {"strreverse", "String($1).split(\"\").reverse().join(\"\")"},
      {"weekday", "datePart(\"w\", $1)"},
   };
   // token type, constant names
   private static final String[][] CONSTANTS = {
      {"158", "vbtrue vbfalse vbusedefault"},
      {"159", "vbblack vbred vbgreen vbyellow vbblue vbmagenta vbcyan vbwhite"},
      {"160", "vbsunday vbmonday vbtuesday vbwednesday vbthursday vbfriday vbsaturday " +
       "vbusesystemdayofweek vbfirstjan1 vbfirstfourdays vbfirstfullweek"},
      {"161", "vbgeneraldate vblongdate vbshortdate vblongtime vbshorttime"},
      {"162", "vbcr vbcrlf vbformfeed vblf vbnewline vbnullchar vbnullstring vbtab " +
       "vbverticaltab"},
   };

   /**
    * All tokens of the script, read by index through pos.
    */
   private Vector tokens;
   /**
    * Index of the current token; only next() moves it.
    */
   private int pos = 0;
   /**
    * Lowercase name of the Function whose body is being parsed, null at top level and in a Sub;
    * assignmentOrCall and reference use it for ret_var.
    */
   private String funcName = null;
   /**
    * Lowercase names indexed with brackets instead of called; the set only grows and has no scope,
    * so a name dimmed or assigned anywhere earlier stays an array from then on.
    */
   private Set arrays = new HashSet();
   /**
    * Lowercase names of Functions and Subs, filled by the constructor's prescan and by function().
    */
   private Set functions = new HashSet();

   /**
    * A token of the script.
    */
   static class Token {
      Token(int type, String text, int line) {
         this.type = type;
         this.text = text;
         this.line = line;
      }

      /**
       * A token type from VBParserTokenTypes; keyword tests through word() succeed only on IDENT
       * tokens.
       */
      int type;
      String text;
      /**
       * Source line of the token, reported by expect and expectWord.
       */
      int line;
   }
}
