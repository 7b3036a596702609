/*
 * Carries the names and codes of matching features for a viewsheet as two ItemLists, which are
 * stored unchanged under "featureNames" and "featureCodes".
 */
package fendato.analytic.composition.command;

import fendato.report.composition.command.DataCommand;
import fendato.util.ItemList;

public class GetMatchingFeaturesCommand extends ViewsheetCommand
   implements DataCommand
{
   /**
    * Constructor.
    */
   public GetMatchingFeaturesCommand() {
      super();
   }

   /**
    * Constructor.
    */
   public GetMatchingFeaturesCommand(ItemList names,ItemList codes) {
      this();

      put("featureNames", names);
      put("featureCodes", codes);
   }

   /**
    * Return this command's data.
    */
   public Object getData() {
      return null;
   }
}
