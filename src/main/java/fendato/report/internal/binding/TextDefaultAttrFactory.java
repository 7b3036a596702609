/*
 * Builds a new FilterAttrHolder and adds a SourceAttr followed by an AggregateAttr.
 */
package fendato.report.internal.binding;

class TextDefaultAttrFactory implements DefaultAttrFactory {
    public FilterAttrHolder createDefaultAttrHolder() {
        FilterAttrHolder holder = new FilterAttrHolder();

        holder.add(new SourceAttr());
        holder.add(new AggregateAttr());
        return holder;
    }
}
