/*
 * Decides whether the current row satisfies an XFilterNode condition tree, pulling field values
 * through a DataProvider callback. evaluate() takes no row argument, so the row is whatever the
 * provider currently returns. Nodes dispatch by type: sets combine children with and/or, unary
 * handles IS NULL, binary handles comparisons, LIKE and IN, and ternary handles BETWEEN. Each
 * node's isIsNot flag flips its result. Numbers or Dates of different classes compare by
 * doubleValue or getTime, other values by Comparable. A missing field raises
 * FieldUnavailableException, which an "or" set absorbs when another child is true.
 */
package fendato.report.composition.emv;

import fendato.uql.jdbc.XBinaryCondition;
import fendato.uql.jdbc.XExpression;
import fendato.uql.jdbc.XFilterNode;
import fendato.uql.jdbc.XSet;
import fendato.uql.jdbc.XTrinaryCondition;
import fendato.uql.jdbc.XUnaryCondition;

import java.util.Date;
import java.util.regex.Pattern;

/**
 * This provides a way to evaluate whether a row passes the filter's
 * conditions.
 *
 */
class FilterEvaluator {
   /**
    * This interface specifies the getValue() callback needed by the
    * evaluator to retrieve a value.
    */
   public interface DataProvider {
      /**
       * Gets a value from the underlying data source.
       * @exception FieldUnavailableException if the field is not available.
       * This exception is treated as a false value for an individual
       * condition of an "or" set rather than a show-stopper.
       */
      Object getValue(Object key) throws FieldUnavailableException;
   }

   /**
    * Exception thrown when a field is not available.
    */
   public static class FieldUnavailableException extends Exception {
   }

   /**
    * Creates a new instance of FilterEvaluator.
    */
   public FilterEvaluator(XFilterNode filter, DataProvider provider) {
      this.filter = filter;
      this.provider = provider;
   }

   /**
    * Evaluates whether the current data row matches this filter.
    * @return true if the row matches, false otherwise.
    */
   public boolean evaluate() throws FieldUnavailableException {
      return evaluate(filter);
   }

   private boolean evaluate(XFilterNode subfilter)
      throws FieldUnavailableException
   {
      boolean result;

      // A node of any other type raises IllegalArgumentException.
      if(subfilter instanceof XSet) {
         result = evaluateSet((XSet) subfilter);
      }
      else if(subfilter instanceof XUnaryCondition) {
         result = evaluateUnary((XUnaryCondition) subfilter);
      }
      else if(subfilter instanceof XBinaryCondition) {
         result = evaluateBinary((XBinaryCondition) subfilter);
      }
      else if(subfilter instanceof XTrinaryCondition) {
         result = evaluateTernary((XTrinaryCondition) subfilter);
      }
      else {
         throw new IllegalArgumentException("Unsupported filter type: " +
                                            subfilter.getClass().getName());
      }

      // Negation applies after any node type, sets included. For example, NOT (a = 1) with a = 1
      // yields false.
      if(subfilter.isIsNot()) {
         result = !result;
      }

      return result;
   }

   private boolean evaluateSet(XSet subfilter) throws FieldUnavailableException {
      boolean result = false;

      // A relation other than "and" or "or" yields false, which isIsNot may still flip.
      if("and".equals(subfilter.getRelation())) {
         result = evaluateAnd(subfilter);
      }
      else if("or".equals(subfilter.getRelation())) {
         result = evaluateOr(subfilter);
      }

      return result;
   }

   private boolean evaluateAnd(XSet subfilter) throws FieldUnavailableException {
      boolean result = true;

      // Stops at the first false child. A FieldUnavailableException from any child propagates,
      // unlike in evaluateOr.
      for(int i = 0; i < subfilter.getChildCount(); i++) {
         if(!evaluate((XFilterNode) subfilter.getChild(i))) {
            result = false;
            break;
         }
      }

      return result;
   }

   private boolean evaluateUnary(XUnaryCondition subfilter)
      throws FieldUnavailableException
   {
      boolean result = false;

      if("IS NULL".equals(subfilter.getOp())) {
         // The expression's raw value is used directly as the provider key, without the
         // Field/Value check in getValue.
         result = provider.getValue(subfilter.getExpression1().getValue()) == null;
      }
      else {
         throw new IllegalArgumentException("Unsupported condition operation: " + subfilter.getOp());
      }

      return result;
   }

   private Object getValue(XExpression exp) throws FieldUnavailableException {
      Object val = null;

      // "Field" values are looked up through the provider, while "Value" values are literals used
      // as they are.
      if("Field".equals(exp.getType())) {
         val = provider.getValue(exp.getValue());
      }
      else if("Value".equals(exp.getType())) {
         val = exp.getValue();
      }
      else {
         throw new IllegalArgumentException("Unsupported expression type: " +
                                            exp.getType());
      }

      return val;
   }

   private boolean evaluateBinary(XBinaryCondition subfilter)
      throws FieldUnavailableException
   {
      boolean result = false;
      Object val1 = getValue(subfilter.getExpression1());
      Object val2 = getValue(subfilter.getExpression2());

      if("=".equals(subfilter.getOp())) {
         result = equals(val1, val2);
      }
      else if(">".equals(subfilter.getOp())) {
         // Mixed numeric classes compare as doubles: Integer 5 against Double 4.5 gives 5.0 > 4.5,
         // true. Same-class values fall through to compareTo.
         if((val1 instanceof Number) && (val2 instanceof Number) &&
            !val1.getClass().equals(val2.getClass()))
         {
            result = ((Number) val1).doubleValue() > ((Number) val2).doubleValue();
         }
         else if((val1 instanceof Date) && (val2 instanceof Date) &&
            !val1.getClass().equals(val2.getClass()))
         {
            result = ((Date) val1).getTime() > ((Date) val2).getTime();
         }
         else {
            // A null val1 is never greater, so nulls rank lowest here and in the other
            // comparisons: "<" and "<=" return true for null, while ">" and ">=" return false.
            result = val1 != null && ((Comparable) val1).compareTo(val2) > 0;
         }
      }
      else if("<".equals(subfilter.getOp())) {
         if((val1 instanceof Number) && (val2 instanceof Number) &&
            !val1.getClass().equals(val2.getClass()))
         {
            result = ((Number) val1).doubleValue() < ((Number) val2).doubleValue();
         }
         else if((val1 instanceof Date) && (val2 instanceof Date) &&
            !val1.getClass().equals(val2.getClass()))
         {
            result = ((Date) val1).getTime() < ((Date) val2).getTime();
         }
         else {
            result = val1 == null || ((Comparable) val1).compareTo(val2) < 0;
         }
      }
      else if(">=".equals(subfilter.getOp())) {
         if((val1 instanceof Number) && (val2 instanceof Number) &&
            !val1.getClass().equals(val2.getClass()))
         {
            result = ((Number) val1).doubleValue() >= ((Number) val2).doubleValue();
         }
         else if((val1 instanceof Date) && (val2 instanceof Date) &&
            !val1.getClass().equals(val2.getClass()))
         {
            result = ((Date) val1).getTime() >= ((Date) val2).getTime();
         }
         else {
            result = val1 != null && ((Comparable) val1).compareTo(val2) >= 0;
         }
      }
      else if("<=".equals(subfilter.getOp())) {
         if((val1 instanceof Number) && (val2 instanceof Number) &&
            !val1.getClass().equals(val2.getClass()))
         {
            result = ((Number) val1).doubleValue() <= ((Number) val2).doubleValue();
         }
         else if((val1 instanceof Date) && (val2 instanceof Date) &&
            !val1.getClass().equals(val2.getClass()))
         {
            result = ((Date) val1).getTime() <= ((Date) val2).getTime();
         }
         else {
            result = val1 == null || ((Comparable) val1).compareTo(val2) <= 0;
         }
      }
      else if("<>".equals(subfilter.getOp())) {
         if((val1 instanceof Number) && (val2 instanceof Number) &&
            !val1.getClass().equals(val2.getClass()))
         {
            result = ((Number) val1).doubleValue() != ((Number) val2).doubleValue();
         }
         else if((val1 instanceof Date) && (val2 instanceof Date) &&
            !val1.getClass().equals(val2.getClass()))
         {
            result = ((Date) val1).getTime() != ((Date) val2).getTime();
         }
         else {
            // A null val1 is always unequal. Otherwise compareTo is used when both values share a
            // Comparable class, and equals is used when they do not, so "a" <> 1 is true.
            result = val1 == null || ((val1 instanceof Comparable && val2 != null &&
               val1.getClass().equals(val2.getClass())) ?
               ((Comparable) val1).compareTo(val2) != 0 : !val1.equals(val2));
         }
      }
      else if("LIKE".equals(subfilter.getOp())) {
         if(val1 != null) {
            // val2 must already be a compiled Pattern, and matches() requires the whole string to
            // match. A null val1 gives false.
            result = ((Pattern) val2).matcher(val1.toString()).matches();
         }
      }
      else if("IN".equals(subfilter.getOp())) {
         // val2 must be an Object[]. The result is true on the first element that equals()
         // accepts, and false for a null val1 or an empty array.
         Object[] arr = (Object[]) val2;

         if(val1 != null) {
            for(int i = 0; i < arr.length; i++) {
               result = equals(val1, arr[i]);

               if(result) {
                  break;
               }
            }
         }
      }
      else {
         throw new IllegalArgumentException("Unsupported condition operation: " +
                                            subfilter.getOp());
      }

      return result;
   }

   private boolean equals(Object val1, Object val2) {
      boolean result = false;

      // Mixed numeric classes compare as doubles, so Integer 3 equals Long 3. Same-class and other
      // values use compareTo, and a null val1 is never equal.
      if((val1 instanceof Number) && (val2 instanceof Number) &&
         !val1.getClass().equals(val2.getClass()))
      {
         result = ((Number) val1).doubleValue() == ((Number) val2).doubleValue();
      }
      else if((val1 instanceof Date) && (val2 instanceof Date) &&
         !val1.getClass().equals(val2.getClass()))
      {
         result = ((Date) val1).getTime() == ((Date) val2).getTime();
      }
      else {
         try {
            result = val1 != null && ((Comparable) val1).compareTo(val2) == 0;
         }
         catch(RuntimeException ex) {
            // If compareTo throws, only a Boolean val1 is handled: a null val2 gives false,
            // otherwise the two booleanValues are compared. Any other type rethrows.
            if(val1 instanceof Boolean) {
               if(val2 == null) {
                  result = false;
               }
               else {
                  result = ((Boolean) val1).booleanValue() ==
                     ((Boolean) val2).booleanValue();
               }
            }
            else {
               throw ex;
            }
         }
      }

      return result;
   }

   private boolean evaluateTernary(XTrinaryCondition subfilter)
      throws FieldUnavailableException
   {
      boolean result = false;

      // BETWEEN is inclusive at both ends: 5 BETWEEN 1 AND 5 is true. A null val1 gives false, and
      // any other ternary operator also yields false rather than throwing.
      if("BETWEEN".equals(subfilter.getOp())) {
         Object val1 = getValue(subfilter.getExpression1());
         Object val2 = getValue(subfilter.getExpression2());
         Object val3 = getValue(subfilter.getExpression3());

         if(val1 != null) {
            if(((Comparable) val1).compareTo(val2) < 0) {
               result = false;
            }
            else {
               result = ((Comparable) val1).compareTo(val3) <= 0;
            }
         }
      }

      return result;
   }

   private boolean evaluateOr(XSet subfilter) throws FieldUnavailableException {
      boolean result = false;
      boolean unavail = false;

      for(int i = 0; i < subfilter.getChildCount(); i++) {
         // A child whose field is unavailable counts as false, and the loop moves on to the next
         // child.
         try {
            if(evaluate((XFilterNode) subfilter.getChild(i))) {
               result = true;
               break;
            }
         }
         catch(FieldUnavailableException ex) {
            unavail = true;
         }
      }

      // An unavailable field is only reported when no child matched. With x = 1, (x = 1 OR missing
      // = 2) is true; with x = 3 it throws.
      if(!result && unavail) {
         throw new FieldUnavailableException();
      }

      return result;
   }

   private DataProvider provider = null;
   private XFilterNode filter = null;
}
