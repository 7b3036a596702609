package fendato.report.vbscript.parser;

import java.io.BufferedWriter;
import java.util.Vector;

/**
 * VBASTNode is a node of the tree the VBScript parser builds. Each node
 * translates itself, with its children, to JavaScript.
 */
public interface VBASTNode {
   /**
    * Get the child nodes.
    */
   public Vector getChildren();

   /**
    * Get the token type (see VBParserTokenTypes).
    */
   public int getType();

   /**
    * Get the token text.
    */
   public String getValue();

   /**
    * Add a child node.
    */
   public void addChild(VBASTNode node);

   /**
    * Print this node and its children, indented by level, to stdout and to
    * the file if it isn't null.
    */
   public void printChildren(int level, BufferedWriter outputFile);

   /**
    * Get the VBScript text of this node and its children.
    */
   public String getVB();

   /**
    * Translate this node and its children to JavaScript.
    */
   public String convertToJS();

   /**
    * Get the warnings of the constructs that are not translated.
    */
   public String getWarningMessage();
}
