package fendato.report;

/**
 * The content of a composite element: a sequence of elements (or values
 * the sheet turns into elements) produced one by one.
 */
public interface CompositeLens {
   /**
    * Get the next element, null at the end.
    * @param context the attributes of the next element; the lens may change
    * them.
    */
   public Object nextElement(Context context);

   /**
    * Start again from the first element.
    */
   public void reset();
}
