package fendato.report.design.binding;

import fendato.report.internal.binding.ColumnInfo;
import fendato.report.internal.binding.FilterAttr;

/**
 * Filter binding pane root.
 */
public abstract class FilterPane extends BindingPane implements Cloneable {
	/**
	 * Get the name of the pane tab.
	 */
	public String getName() {
		return attr.getName();
	}

	/**
	 * Update the UI to the source binding attribute object.
	 * @return false if UI contains errors or missing information.
	 */
	public final boolean update() {
		// The public update always validates.
		return update(true);
	}

	/**
	 * Update the UI to the source binding attribute object.
	 * @return false if UI contains errors or missing information.
	 */
	protected abstract boolean update(boolean valid);

	/**
	 * Get the column info for this pane.
	 */
	public final ColumnInfo getColumnInfo() {
		// Pulls the current UI state into attr without validation, so the result reflects unsaved
		// edits.
		update(false);
		return attr.getColumnInfo(context, columns);
	}

	/**
	 * Get a copy of this pane.
	 */
	public abstract Object clone();

	/**
	 * Get the filter attribute.
	 */
	public final FilterAttr getFilterAttr() {
		// Unvalidated update, so the returned attr reflects the current UI state.
		update(false);
		return attr;
	}

	/**
	 * Set the filter attribute.
	 */
	public void setFilterAttr(FilterAttr attr) {
		this.attr = attr;
	}

	/**
	 * Set the pane visibility.
	 */
	public void setPaneVisible(boolean vis) {
		this.vis = vis;
	}

	/**
	 * Get the pane visibility.
	 */
	public boolean isPaneVisible() {
		return vis;
	}

	/**
	 * Add a source change listener.
	 */
	public void addBindingChangeListener(BindingChangeListener lis) {
		// Only one listener is held; adding another replaces it.
		this.listener = lis;
	}

	/**
	 * Remove the source change listener.
	 */
	public void removeBindingChangeListener() {
		this.listener = null;
	}

	/**
	 * Fire a source change event.
	 */
	protected void fireBindingChangeEvent(BindingChangeEvent evt) {
		// Does nothing when no listener is set.
		if(listener != null) {
			listener.bindingChanged(evt);
		}
	}

	protected boolean vis = true;
	protected FilterAttr attr;
	protected BindingChangeListener listener;
}
