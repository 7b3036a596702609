/*
 * Formula whose result is the most recently added value, with primitive inputs boxed to their
 * wrapper types. reset clears the result to null, and isDefaultResult is fixed at false because
 * setDefaultResult ignores its argument.
 */
package fendato.report.composition.emv;

import fendato.report.filter.Formula;
import fendato.util.Catalog;

/**
 * ConstantFormula always returns the last value added.
 */
public class ConstantFormula implements Formula {
   public ConstantFormula() {

   }

   public void addValue(Object object) {
      // A null argument is stored as is, so adding null makes the result null.
      value = object;
   }

   public void addValue(double value) {
      this.value = new Double(value);
   }

   public void addValue(float value) {
      this.value = new Float(value);
   }

   public void addValue(long value) {
      this.value = new Long(value);
   }

   public void addValue(int value) {
      this.value = new Integer(value);
   }

   public void addValue(short value) {
      this.value = new Short(value);
   }

   public String getDisplayName() {
      return Catalog.getCatalog().getString("ConstantFormula");
   }

   public String getName() {
      return "ConstantFormula";
   }

   public Object getResult() {
      return value;
   }

   public boolean isDefaultResult() {
      return false;
   }

   public void reset() {
      this.value = null;
   }

   public void setDefaultResult(boolean value) {
      // no op
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      // The copy holds the same value reference as this instance.
      return super.clone();
   }

   private Object value;
}
