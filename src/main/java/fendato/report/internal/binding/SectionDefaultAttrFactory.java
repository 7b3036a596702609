package fendato.report.internal.binding;

/**
 * The default attributes that will be applied to the section filter.
 *
 */
class SectionDefaultAttrFactory implements DefaultAttrFactory {
   /**
    * Create default attributes for a section filter.
    * @return attribute holder with default attributes.
    */
   public FilterAttrHolder createDefaultAttrHolder() {
     // Each call creates new attr instances, so two holders never share attribute state.
     FilterAttrHolder holder = new FilterAttrHolder();

     holder.add(new SourceAttr());
     holder.add(new FormulaFieldAttr());
     holder.add(new ConditionAttr());
     holder.add(new ColumnSelectionAttr());
     holder.add(new SectionSummaryAttr());

     return holder;
   }
}
