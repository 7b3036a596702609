package fendato.report.vbscript.parser;

/**
 * Translate the Instr function.
 * 
 */
public class VBFunctionNodeInstr extends VBFunctionNode {
  boolean rev = false;

  public VBFunctionNodeInstr()
  {
    super(67,"InStr");
  }

  /**
   * rev alone sets the search direction; the name is InStrRev whichever flag is given.
   */
  public VBFunctionNodeInstr(boolean rev)
  {
    super(67, "InStrRev");
    this.rev = rev;
  }

  public String convertToJS() {
    String result = "(";
    /* InStr( [start,] string1, string2 [, compare] )
     * is translated to ((string1).indexOf(string2 [, (start) - 1]) + 1),
     * or lastIndexOf for InStrRev.
     */
    int kids = children.size();
    VBASTNode child0 = null;
    VBASTNode child1 = null;
    VBASTNode child2 = null;
     
    // With two arguments, string1 is the receiver, so InStr(s, "a") becomes ((s).indexOf("a") + 1).
    if(kids == 2) {
      child0 = (VBASTNode) children.elementAt(0);
      child1 = (VBASTNode) children.elementAt(1);
      if(rev) {
	 //use string1, string2
	 result += child0.convertToJS();
	 result += ").lastIndexOf(";
	 result += child1.convertToJS();
	 result += ")";
      } else {
	 //use string1, string2
	 result += child0.convertToJS();
	 result += ").indexOf(";
	 result += child1.convertToJS();
	 result += ")";
      }
    } else if(kids == 3 || kids == 4) {
	//use start, string1, string2 (and compare)
	child0 = (VBASTNode) children.elementAt(0);
	child1 = (VBASTNode) children.elementAt(1);
	child2 = (VBASTNode) children.elementAt(2);
	// The start argument moves last, so InStr(2, s, "a") becomes ((s).indexOf("a", (2) - 1) + 1).
	if(rev) {
	  result += text(child0);
	  result += ").lastIndexOf(";
	  result += text(child1);
	  result += ", (";
	  result += child2.convertToJS();
	  result += ") - 1)";
	} else {
	  result += text(child1);
	  result += ").indexOf(";
	  result += text(child2);
	  result += ", (";
	  result += child0.convertToJS();
	  result += ") - 1)";
	}
    }
    return "(" + result + " + 1)";
  }

  /**
   * A string argument; with a fourth (compare) argument of 1, a text compare, it is lower cased.
   */
  private String text(VBASTNode child) {
    String js = child.convertToJS();
    return children.size() < 4 ? js : "((" + ((VBASTNode) children.elementAt(3)).convertToJS() +
      ") == 1 ? String(" + js + ").toLowerCase() : " + js + ")";
  }
}
