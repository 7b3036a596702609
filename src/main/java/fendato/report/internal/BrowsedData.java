package fendato.report.internal;

/**
 * The values of a column to browse, as Util.getBrowsedData finds them: the
 * values, each in the form a condition takes it, and the labels shown for them.
 */
public class BrowsedData {
   /**
    * Create browsed data.
    * @param values the values.
    * @param labels the labels of the values.
    */
   public BrowsedData(String[] values, String[] labels) {
      this.data = new String[][] {values, labels};
   }

   /**
    * Get the values (index 0) and their labels (index 1).
    */
   public String[][] getBrowsedData() {
      return data;
   }

   private String[][] data;
}
