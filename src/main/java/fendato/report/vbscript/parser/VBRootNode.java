/*
 * Base tree node holding a token code, a text value and ordered children. It turns a subtree into
 * text by visiting the children in order: getVB rebuilds the source, convertToJS produces
 * JavaScript and getWarningMessage gathers warnings. Statement subclasses override convertToJS.
 * Static fields hold state shared by every node, which block converters set before converting
 * their children and clear afterwards, so conversions running at the same time would see each
 * other's settings.
 */
package fendato.report.vbscript.parser;

import java.io.BufferedWriter;
import java.util.Vector;

public class VBRootNode implements VBASTNode {
  protected int type = -1;
  protected String value = "";
  protected Vector children = new Vector();
  protected boolean isTerminal = false;

  /**
   * These are shared by all nodes rather than kept per node; the function-block and call
   * converters set and reset some of them around their children.
   */
  protected static boolean declaring = false;
  protected static boolean functionBlock = false;
  protected static String functionName = "";
  protected static boolean treatNextArrayAsFunc = false;

  /**
   * Counter behind getUniqueVarName; it is static and never reset here, so the names keep rising
   * across every conversion.
   */
  private static int varIndex = 0;
  private static String indent = "   ";

  public VBRootNode() {}

  public VBRootNode(int t, String v) {
    type = t;
    value = v;
  }

  public Vector getChildren() {
    try {
      return children;
    }
    catch(Exception ex) {
      return null;
    }
  }

  public int getType() {return type;}

  public String getValue() {return value;}

  public void addChild(VBASTNode node) {children.addElement(node);}

 public void printChildren(int level, BufferedWriter outputFile) {
    String spaces = "";
    for(int i=0; i<level; i++) {
      spaces += "  ";
    }
    // Each level adds two spaces of indent before the value, the type code and the object
    // identity.
    System.out.println(spaces + value + "    type:" + getType() + ", object:" + this);
    if(outputFile != null) {
      try {
        outputFile.write(spaces + value + "    type:" + getType() + ", object:" + this);
        outputFile.newLine();
      }
      catch(Exception ex) {
        ex.printStackTrace();
        System.exit(0);
      }
    }
    for(int i=0; i<children.size(); i++) {
      ((VBASTNode)children.elementAt(i)).printChildren(level+1, outputFile);
    }
  }

	public String getVB(){
		String output = value;
    for(int i=0; i<children.size(); i++) {
      output += ((VBASTNode)children.elementAt(i)).getVB();
    }
		return output;
	}

  public String convertToJS() {
    String retVal = value;
    // A node whose value is exactly "Root" contributes no text of its own, only its children's.
    if(value.equals("Root")) {
      retVal = "";
    }
    for(int i=0; i<children.size(); i++) {
      retVal += ((VBASTNode)children.elementAt(i)).convertToJS();
    }
    return retVal;
  }

  public String getWarningMessage(){
    String retVal = "";
    for(int i=0; i<children.size(); i++) {
      retVal += ((VBASTNode)children.elementAt(i)).getWarningMessage();
    }
    return retVal;
  }

  /**
   * Strips at most one line ending, so "x\n\n" becomes "x\n" and "x\r\n" becomes "x".
   */
  protected String removeTrailingNewline(String str) {
    String copy = str;
    if(copy.endsWith("\r\n")) {
      copy = copy.substring(0, copy.length()-2);
    }
    else if(copy.endsWith("\n")) {
      copy = copy.substring(0, copy.length()-1);
    }
    return copy;
  }

  /**
   * Pre-increments, so the first call yields temp1 and the next yields temp2.
   */
  protected String getUniqueVarName() {
    return "temp" + (++varIndex);
  }

  void setDeclaring(boolean b) {declaring = b;}

  protected boolean getDeclaring() {return declaring;}

  void setFunctionBlock(boolean b) {functionBlock = b;}

  protected boolean getFunctionBlock() {return functionBlock;}

  void setFunctionName(String s) {functionName = s;}

  protected String getFunctionName() {return functionName;}

  void setTreatNextArrayAsFunc(boolean b) {treatNextArrayAsFunc = b;}

  protected boolean getTreatNextArrayAsFunc() {return treatNextArrayAsFunc;}
}
