package fendato.report.internal.binding;

/**
 * A FormDefaultAttrFactory is the factory that are used to 
 * create the FilterAttrHolders for Form.
 *
 **/
class FormDefaultAttrFactory implements DefaultAttrFactory {
   /**
    * Create a default holder for a given type of element.
    */
   public FilterAttrHolder createDefaultAttrHolder() {
      // A form holder starts with a single SourceAttr and no grouping or summary attributes.
      FilterAttrHolder holder = new FilterAttrHolder();
      
      holder.add(new SourceAttr());
      return holder;
   }
}
