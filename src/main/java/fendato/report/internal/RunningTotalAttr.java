/*
 * Extends a running total with a summary command string that is turned into a formula lazily and
 * cached. Setting the command clears the cache, and getFormula rebuilds it from the command and a
 * table on its next call. writeXML writes a self-closing RunningTotal element holding only the
 * attributes that are not null.
 */
package fendato.report.internal;

import fendato.report.RunningTotal;
import fendato.report.TableLens;
import fendato.report.filter.Formula;
import fendato.util.Tool;

import java.io.PrintWriter;

/**
 * Hold the formula appended to the built-in summary commands.
 *
 */
public class RunningTotalAttr extends RunningTotal {
   /**
    * Set the summary command/formula
    */
   public void setSummaryCommand(String cmd) {
      this.command = cmd;
      // Dropping the cached formula makes getFormula build a new one from this command on its next
      // call.
      this.formula = null;
   }

   /**
    * Get the summary command/formula
    */
   public String getSummaryCommand() {
      return command;
   }

   @Override
   public Formula getFormula(TableLens table) {
      // Returns null while the command or table is null and nothing is cached; once built, the
      // cached formula is returned whatever table is passed later.
      if(this.formula == null && command != null && table != null) {
         formula = Util.createFormula(table, command);
      }

      return formula;
   }

   /**
    * Write an xml representation of this object.
    */
   public void writeXML(PrintWriter writer) {
      // println breaks the line after the tag name; each optional attribute follows, escaped with
      // Tool.escape.
      writer.println("<RunningTotal");

      if(getName() != null) {
         writer.print(" name=\"" + Tool.escape(getName()) + "\"");
      }

      if(getDataElement() != null) {
         writer.print(" elementId=\"" + Tool.escape(getDataElement()) + "\"");
      }

      if(getSummaryColumn() != null) {
         writer.print(" summaryColumn=\"" + Tool.escape(getSummaryColumn()) + "\"");
      }

      if(getEvaluateOnChange() != null) {
         writer.print(" evaluateOnChange=\"" + Tool.escape(getEvaluateOnChange()) + "\"");
      }

      if(getResetOnChange() != null) {
         writer.print(" resetOnChange=\"" + Tool.escape(getResetOnChange()) + "\"");
      }

      if(getSummaryCommand() != null) {
         writer.print(" formula=\"" + Tool.escape(getSummaryCommand()) + "\"");
      }

      writer.println("/>");
   }

   /**
    * Raw summary command; null means no formula.
    */
   String command;
}
