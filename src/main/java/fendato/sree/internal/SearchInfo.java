/*
 * Holds search settings: a target code, match-case and whole-word strings, a field count, and a
 * list of conditions. The conditions are kept as four parallel vectors that setCondition fills
 * together and the getters read by index.
 */
package fendato.sree.internal;

import java.io.Serializable;
import java.util.Vector;

public class  SearchInfo implements Serializable {
   private int target = 0;
   private String matchcase = new String();
   private String wholeword = new String();
   /**
    * Set on its own, not tied to how many conditions were added.
    */
   private int numfields = 0;

   private Vector logiVec = new Vector();
   private Vector columnVec = new Vector();
   private Vector operVec = new Vector();
   private Vector valueVec = new Vector();

   /**
    * Maps Text to 1, Table to 2, TextBox to 3 and any other string to 0; a null target throws
    * NullPointerException.
    */
   public void setTarget(String target) {
      if(target.equals("Text")) {
         this.target = 1;
      }
      else if(target.equals("Table")) {
         this.target = 2;
      }
      else if(target.equals("TextBox")) {
         this.target = 3;
      }
      else {
         this.target = 0;
      }
   }

   public void setMatchcase(String matchcase) {
      this.matchcase = matchcase;
   }

   public void setWholeword(String wholeword) {
      this.wholeword = wholeword;
   }

   public void setNumfields(int numfields) {
      this.numfields = numfields;
   }

   /**
    * Each call appends to all four vectors, so index i in every getter refers to the same
    * condition, in the order added.
    */
   public void setCondition(String logi, String column, int oper,
                            String value) {
      logiVec.addElement(logi);
      columnVec.addElement(column);
      operVec.addElement(new Integer(oper));
      valueVec.addElement(value);
   }


   public int getTarget() {
      return target;
   }

   public String getMatchcase() {
      return matchcase;
   }

   public String getWholeword() {
      return wholeword;
   }

   public int getNumfields() {
      return numfields;
   }

   /**
    * An index below 0 or not below the number of setCondition calls throws
    * ArrayIndexOutOfBoundsException.
    */
   public String getLogi(int ind) {
      return (String)logiVec.elementAt(ind);
   }

   public String getCol(int ind) {
      return (String)columnVec.elementAt(ind);
   }

   public int getOper(int ind) {
      return ((Integer)operVec.elementAt(ind)).intValue();
   }

   public String getValue(int ind) {
      return (String)valueVec.elementAt(ind);
   }
}
