package fendato.report;

/**
 * An element backed by a CompositeLens; it also records whether a line or page follows it.
 */
public interface CompositeElement extends ReportElement {
	/**
	 * Get the component associated with this composite element.
	 * @return the component.
	 */
	public CompositeLens getComposite();

	/**
	 * Set the glue composite for this element, recommended for internal use only.
	 * @param comp the glue composite to set.
	 */
	public void setComposite(CompositeLens comp);

	/**
	 * Set if line or page is added after this element.
	 * @param lineAfter <tt>true</tt> to indicate added after.
	 */
	public void setLineAfter(boolean lineAfter);

	/**
	 * Check if added line or page after this element.
	 * @return <tt>true</tt> if added after; <tt>false</tt> otherwise.
	 */
	public boolean isLineAfter();
}
