/*
 * Holds the settings of one search (target kind, match-case and whole-word strings, a field count)
 * plus a list of conditions kept in four parallel vectors. Each setCondition call appends to all
 * four vectors, so index i read through getLogi, getCol, getOper and getValue describes the same
 * condition.
 */
package fendato.sree;

import java.io.Serializable;
import java.util.Vector;

public class SearchCond implements Serializable {
 	private int numfields = 0;
 	private String matchcase = new String();
 	private String wholeword = new String();
 	private int target = 0;
 	private Vector  logiVec = new Vector();
 	private Vector  columnVec = new Vector();
 	private Vector  operVec = new Vector();
 	private Vector  valueVec = new Vector();

	// target codes: 1 text, 2 table, 3 text box, 0 anything else
	public void setTarget(String sel){
    // A null sel throws NullPointerException here, and unmatched strings, including other
    // capitalisations such as "table", give 0.
    if (sel.equals("Text"))
      target = 1;
    else if (sel.equals("Table"))
      target = 2;
    else if (sel.equals("TextBox"))
      target = 3;
    else
      target = 0;
  }
  public void setMatchcase(String str){
    matchcase = str;
  }
  public void setWholeword(String str){
    wholeword = str;
  }
  /**
   * numfields is stored as given and is not checked against how many conditions have been added.
   */
  public void setNumfields(int num){
    numfields = num;
  }
  public void setCondition(String logi, String col, int oper, String value){
    logiVec.addElement(logi);
    columnVec.addElement( col);
    operVec.addElement(new Integer(oper));
    valueVec.addElement(value);
  }

  public int getTarget(){
    return target;
  }
  public String getMatchcase(){
    return matchcase;
  }
  public String getWholeword(){
    return wholeword;
  }
  public int getNumfields(){
    return numfields;
  }
  /**
   * An idx outside 0 to size-1 throws ArrayIndexOutOfBoundsException from elementAt, and the other
   * three getters behave the same way.
   */
  public String getLogi(int idx){
    return (String)logiVec.elementAt(idx);
  }
  public String getCol(int idx){
    return (String)columnVec.elementAt(idx);
  }
  public int getOper(int idx){
    return ((Integer)operVec.elementAt(idx)).intValue();
  }
  public String getValue(int idx){
    return (String)valueVec.elementAt(idx);
  }
}
