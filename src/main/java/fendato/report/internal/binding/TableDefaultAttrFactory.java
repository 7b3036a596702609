/*
 * Builds a new FilterAttrHolder and adds SourceAttr, FormulaFieldAttr, ConditionAttr,
 * ColumnSelectionAttr and TableSummaryAttr to it, in that order.
 */
package fendato.report.internal.binding;

class TableDefaultAttrFactory implements DefaultAttrFactory {
    public FilterAttrHolder createDefaultAttrHolder() {
        FilterAttrHolder holder = new FilterAttrHolder();

        holder.add(new SourceAttr());
        holder.add(new FormulaFieldAttr());
        holder.add(new ConditionAttr());
        holder.add(new ColumnSelectionAttr());
        holder.add(new TableSummaryAttr());
        return holder;
    }
}
