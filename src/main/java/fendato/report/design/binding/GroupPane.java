/*
 * Lets the user build a grouping and summary definition from a column tree: selected fields are
 * moved into a grouping list, where several fields picked together form one group, or into a
 * summary list, each entry with a formula. The fields behind the lists hold parallel state.
 * groupCols, sortMD and sumCBMD have one entry per group, groupMD is the flat list of every
 * group's fields in order, and sumMD runs alongside formulaMD. populate copies the inherited
 * summary model into these lists. The listeners edit them and push the shared sort, summarize and
 * formula editors back into the lists before switching rows. update then writes everything back to
 * the summary.
 */
package fendato.report.design.binding;

import fendato.report.design.FormulaPane;
import fendato.report.ReportLog;
import fendato.report.internal.binding.ColumnInfo;
import fendato.report.internal.binding.DefaultSummaryInfo;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.HierField;
import fendato.report.internal.binding.OrderInfo;
import fendato.uql.XNode;
import fendato.uql.schema.XTypeNode;
import fendato.uql.util.gui.XNodeTree;
import fendato.util.Catalog;
import fendato.widget.Grid2Layout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * Group pane, group query columns for grouping or summarizing
 */
class GroupPane extends SummaryPane {

	public static String name() { return Catalog.getString("Group"); }

	public String getDisplayName() {
		return name();
	}

	public GroupPane(boolean required) {
		this.required = required;
		formulaCB = new FormulaPane(required);

		JScrollPane colSC = new JScrollPane(colTree);
		colSC.setName("ColumnCR");
		JScrollPane groupSC = new JScrollPane(groupLT);
		groupSC.setName("GroupCR");
		JScrollPane sumSC = new JScrollPane(sumLT);
		sumSC.setName("SumCR");
		colSC.setPreferredSize(new Dimension(200, 150));
		groupSC.setPreferredSize(new Dimension(150, 50));
		sumSC.setPreferredSize(new Dimension(150, 50));

		// Failures while loading the arrow icons are logged rather than thrown, so the rest of the
		// pane is still built.
		try {
			leftGroupB = new JButton(new ImageIcon(getClass().getResource(lgif)));
			rightGroupB = new JButton(new ImageIcon(getClass().getResource(rgif)));

			upGroupB = new JButton(new ImageIcon(getClass().getResource(supgif)));
			downGroupB = new JButton(new ImageIcon(getClass().getResource(sdowngif)));

			leftSumB = new JButton(new ImageIcon(getClass().getResource(lgif)));
			rightSumB = new JButton(new ImageIcon(getClass().getResource(rgif)));

			leftGroupB.setName("leftGroupB");
			rightGroupB.setName("rightGroupB");
			leftSumB.setName("leftSumB");
			rightSumB.setName("rightSumB");
			upGroupB.setName("upGroupB");
			downGroupB.setName("downGroupB");
			leftGroupB.setPreferredSize(new Dimension(25, 25));
			rightGroupB.setPreferredSize(new Dimension(25, 25));
			upGroupB.setPreferredSize(new Dimension(12, 12));
			downGroupB.setPreferredSize(new Dimension(12, 12));
			leftSumB.setPreferredSize(new Dimension(25, 25));
			rightSumB.setPreferredSize(new Dimension(25, 25));
			upGroupB.setBorder(null);
			downGroupB.setBorder(null);
		}
		catch(Exception ex) {
			ReportLog.print(ex);
		}

		Grid2Layout gbl = new Grid2Layout();
		setLayout(gbl);
		// layout flags passed to Grid2Layout.at()
		int SORT_CONST = 17;
		int CLEAR_CONST = 20;
		int BUTTON_CONST = 18;
		int FORMULAB_CONST = 192;
		Insets TOP_INSETS = new Insets(5, 5, 5, 5);
		Insets BTM_INSETS = new Insets(0, 5, 0, 5);

		add(new JLabel(Catalog.getString("Columns")+":"), gbl.at(0, 0));
		GridBagConstraints gc = gbl.at(1, 0, 8, 1, FORMULAB_CONST, TOP_INSETS);
		gc.weighty = 100.0;
		gc.weightx = 100.0;
		add(colSC, gc);

		add(rightGroupB, gbl.at(1, 1, 1, 1, BUTTON_CONST, TOP_INSETS));
		add(leftGroupB, gbl.at(2, 1, 1, 1, BUTTON_CONST, TOP_INSETS));
		add(rightSumB, gbl.at(6, 1, 1, 1, BUTTON_CONST, TOP_INSETS));
		add(leftSumB, gbl.at(8, 1, 1, 1, BUTTON_CONST, TOP_INSETS));

		JPanel p0 = new JPanel();
		p0.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		p0.add(new JLabel(Catalog.getString("Grouping")+":   "));
		p0.add(upGroupB);
		p0.add(downGroupB);
		add(p0, gbl.at(0, 2));
		gc = gbl.at(1, 2, 4, 1, FORMULAB_CONST, TOP_INSETS);
		gc.weighty = 100.0;
		gc.weightx = 100.0;
		add(groupSC, gc);
		add(new JLabel(Catalog.getString("Summary")+":"), gbl.at(5, 2));
		gc = gbl.at(6, 2, 3, 1, FORMULAB_CONST, TOP_INSETS);
		gc.weighty = 100.0;
		gc.weightx = 100.0;
		add(sumSC, gc);
		// Has to exist before setEnabled runs at the end of the constructor, because setEnabled
		// calls into it.
		sortpane = new SortPane();

		JPanel p1 = new JPanel();
		p1.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		p1.add(new JLabel(Catalog.getString("Sort")+":   ") );
		add(p1, gbl.at(0, 3));
		add(sortpane, gbl.at(1, 3, 3, 1, SORT_CONST, BTM_INSETS));
		add(sumCB, gbl.at(4, 3, 1, 1, SORT_CONST, TOP_INSETS));
		sumCB.setBorder(new EmptyBorder(2, 1, 1, 1));
		add(formulaCB, gbl.at(6, 3, 2, 1, SORT_CONST, TOP_INSETS));
		add(clearB, gbl.at(8, 3, 1, 1, CLEAR_CONST, TOP_INSETS));

		// the lists use single selection
		groupLT.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		sumLT.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The tree listener filters the selection, the list listeners load the editors for the
		// chosen row, and the buttons move fields between the tree and the lists.
		colTree.addTreeSelectionListener(selListener);
		groupLT.addListSelectionListener(groupListener);
		sumLT.addListSelectionListener(sumListener);
		leftGroupB.addActionListener(leftGroupListener);
		rightGroupB.addActionListener(rightGroupListener);
		leftSumB.addActionListener(leftSumListener);
		rightSumB.addActionListener(rightSumListener);
		// A direction of -1 moves the selection up one step and +1 moves it down, either within
		// its group or past a neighbouring group.
		upGroupB.addActionListener(new GroupMoveListener(-1));
		downGroupB.addActionListener(new GroupMoveListener(1));
		clearB.addActionListener(clearListener);

		groupLT.setCellRenderer(groupRenderer);
		colTree.setRootVisible(true);
		colTree.setOpenIcon("/fendato/uql/jdbc/gui/images/table.gif");
		colTree.setClosedIcon("/fendato/uql/jdbc/gui/images/table.gif");
		colTree.setLeafIcon("/fendato/uql/jdbc/gui/images/column.gif");

		setEnabled();
	}

	/**
	 * validate wizard pane with new table and columns
	 * @param cols columns of new selected table
	 */
	public void validate(ColumnInfo cols) {
		// Rebuilds the column tree and gives the formula editor the new table. Then enablement is
		// refreshed, since tree selections from the old table are gone.
		super.validate(cols);
		populateColumnTree(cols);
		formulaCB.setTable(cols);
		setEnabled();
	}

	/** get data ColumnInfo, based on current context and columns. */
	public ColumnInfo getColumnInfo() {
		// Flushes pending editor values into the summary first, so the returned info reflects what
		// the user currently sees.
		update();

		return ((DefaultSummaryInfo) summary).getColumnInfo(context, columns);
	}

	/**
	 * populate the panel with the data model
	 */
	public void populate() {
		// Every list is cleared and rebuilt from the summary, so calling this again does not
		// duplicate entries.
		DefaultSummaryInfo summary = (DefaultSummaryInfo) this.summary;

		groupCols.removeAllElements();
		sortMD.removeAllElements();
		sumCBMD.removeAllElements();
		groupMD.removeAllElements();
		sumMD.removeAllElements();
		formulaMD.removeAllElements();
		HierField[] names = summary.getGroupColFields();

		for(int i = 0; i < names.length; i++) {
			HierField group = new HierField();
			int j = 0;

			// Resolves each stored field name against the current columns, stopping at the first
			// one that cannot be found.
			for(; j < names[i].size(); j++) {
				Field field = columns.findField(names[i].fieldAt(j).toString());

				if(field != null)
					group.add(field);
				else
					break;
			}

			// only add the group if all of its fields were found
			if(j == names[i].size()) {
				groupCols.addElement(group);
				sortMD.addElement(summary.getGroupOrder(names[i]));
				sumCBMD.addElement(new Boolean(summary.isSummarize(names[i])));

				for(int k = 0; k < group.size(); k++)
					groupMD.addElement(group.fieldAt(k));
			}
		}

		String[] sums = summary.getSummaryCols();

		// A summary column that no longer resolves is dropped together with its formula. The
		// formula is read by the column's position in the stored summary list.
		for(int i = 0; i < sums.length; i++) {
			Field field = columns.findField(sums[i]);

			if(field != null) {
				sumMD.addElement(field);
				formulaMD.addElement(summary.getFormula(i));
			}
		}

		setEnabled();
	}

	/**
	 * update data model with panel value
	 */
	public boolean update() {
		DefaultSummaryInfo summary = (DefaultSummaryInfo) this.summary;

		// Commits the selected summary row's formula and the selected group's sort settings before
		// the summary is rewritten. An invalid formula aborts the update and leaves the summary
		// untouched.
		if(!updateFormula(sumLT.getSelectedIndex()))
			return false;

		int col = findCols(groupLT.getSelectedIndices());

		if(col != -1) {
			if(!updateOrder(col))
				return false;
		}

		// The summary is cleared and rebuilt in full from the pane's lists rather than patched.
		summary.removeAllGroupCols();
		summary.removeAllSummaryCols();
		summary.removeAllFormulas();
		summary.removeAllGroupOrders();
		summary.removeAllSummarizes();

		// Stays true only if every group keeps its original order. With no groups at all, it
		// remains true.
		boolean sorted = true;

		for(int i = 0; i < groupCols.size(); i++) {
			HierField group = (HierField) groupCols.elementAt(i);
			OrderInfo info = (OrderInfo) sortMD.elementAt(i);
			if(info.getOrder() != OrderInfo.SORT_ORIGINAL) {
				sorted = false;
			}

			summary.addGroupCol(group);
			summary.setGroupOrder(group, info);
			summary.setSummarize(group, ((Boolean) sumCBMD.elementAt(i)).booleanValue());
		}

		summary.setSorted(sorted);

		for(int i = 0; i < sumMD.size(); i++) {
			summary.addSummaryCol((Field) sumMD.elementAt(i));
			summary.setFormula(i, (String) formulaMD.elementAt(i));
		}

		return true;
	}

	/**
	 * enable/disable components according to the current selection
	 */
	private void setEnabled() {
		// left means a grouping row is selected and rights means a summary row is selected. Each
		// one gates the buttons and editors that act on that row.
		int gidx = groupLT.getSelectedIndex();
		boolean left = groupMD.size() > 0 && gidx >= 0;
		boolean rights = sumMD.size() > 0 && sumLT.getSelectedIndex() >= 0;
		((JComponent) colTree).setEnabled(enable);
		groupLT.setEnabled(enable);
		sumLT.setEnabled(enable);
		leftGroupB.setEnabled(enable && left);
		rightGroupB.setEnabled(enable && colTree.getSelectedNode() != null);
		leftSumB.setEnabled(enable && rights);
		rightSumB.setEnabled(enable && colTree.getSelectedNode() != null);
		sortpane.setEnabled(enable && left);
		sortpane.setEnabled();
		sumCB.setEnabled(enable && left);
		formulaCB.setEnabled(enable && rights);
		// Up is disabled on the first row and down on the last, so GroupMoveListener never reaches
		// past either end of groupCols.
		upGroupB.setEnabled(enable && gidx > 0);
		downGroupB.setEnabled(enable && left && gidx < groupMD.size() - 1);
		clearB.setEnabled(enable && (groupMD.size() > 0 || sumMD.size() > 0));
	}

	private void populateColumnTree(ColumnInfo cols) {
		// A null column set keeps the previous tree root.
		if(cols != null) {
			colRoot = new XNode(cols.getName());
			FieldNode.populateFields(colRoot, cols);
		}

		// The selection listener is detached while the root is replaced, so rebuilding the tree
		// does not run its filtering or enablement logic.
		colTree.removeTreeSelectionListener(selListener);
		colTree.setRoot(colRoot);
		colTree.setRootVisible(true);
		colTree.expandAll();
		colTree.addTreeSelectionListener(selListener);
	}

	private boolean updateOrder(int col) {
		// A negative index, such as a lastGroup of -1, saves nothing. The method always reports
		// success.
		if(col >= 0) {
			OrderInfo info = sortpane.getSort();
			sortMD.setElementAt(info, col);
			sumCBMD.setElementAt(new Boolean(sumCB.isSelected()), col);
		}

		return true;
	}

	private boolean updateFormula(int col) {
		if(col >= 0) {
			String formula = formulaCB.getFormula();

			// When the formula editor returns the literal "ERROR", nothing is stored and false is
			// returned, which callers use to refuse the change.
			if(formula != null && formula.equals("ERROR"))
				return false;

			formulaMD.setElementAt(formula, col);
		}

		return true;
	}

	/**
	 * Scans the selected rows from last to first and returns the index of the first group that
	 * contains that row's field. With an empty selection, or a field in no group, the result is
	 * -1.
	 */
	private int findCols(int[] rows) {
		for(int i = rows.length - 1; i >= 0; i--) {
			Field group = (Field) groupMD.elementAt(rows[i]);
			for(int k = 0; k < groupCols.size(); k++) {
				HierField col = (HierField) groupCols.elementAt(k);
				boolean ingroup = false;
				for(int j = 0; j < col.size(); j++) {
					if(col.fieldAt(j).equals(group)) {
						ingroup = true;
						break;
					}
				}
				if(ingroup) return k;
			}
		}

		return -1;
	}

	private void moveNext() {
		// Advances the tree selection to the row after the lowest selected one, if such a row
		// exists, so consecutive fields can be added with repeated clicks.
		int[] rows = colTree.getSelectionRows();
		int ridx = -1;

		for(int i = 0; i < rows.length; i++) {
			ridx = Math.max(ridx, rows[i]);
		}

		if(ridx >= 0 && ridx < colTree.getRowCount() - 1) {
			colTree.setSelectionRow(ridx + 1);
		}
	}

	/**
	 * Removes the root row and any node holding a HierField from a new selection by rewriting
	 * those rows to -1 before the row list is set back. This leaves only plain field nodes for the
	 * add buttons.
	 */
	TreeSelectionListener selListener = new TreeSelectionListener() {
		public void valueChanged(TreeSelectionEvent evt) {
			if(evt.isAddedPath()) {
				int[] rows = colTree.getSelectionRows();
				XNode[] nodes = colTree.getSelectedNodes();

				for(int i = 0; i < rows.length; i++) {
					if(rows[i] == 0) {
						rows[i] = -1;
					}
					else if(nodes[i].getValue() instanceof HierField) {
						rows[i] = -1;
					}
				}

				colTree.setSelectionRows(rows);
			}

			setEnabled();
		}
	};

	ListSelectionListener groupListener = new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent evt) {
			int[] rows = groupLT.getSelectedIndices();
			int ridx = groupLT.getSelectedIndex();
			int col = findCols(rows);

			// Before the editors show another group, the previously shown group receives the sort
			// pane's and checkbox's current values, because both editors are shared by all groups.
			if(col != -1) {
				if(lastGroup >= 0)
					updateOrder(lastGroup);

				lastGroup = col;

				HierField group = (HierField) groupCols.elementAt(col);
				Field field = (Field) groupMD.elementAt(ridx);
				ColumnInfo gcol = group.getColumnInfo();
				// The group's own column info is given the table's data type helper before it goes
				// to the sort pane.
				gcol.setDataTypeHelper(columns.getDataTypeHelper());
				sortpane.populate((OrderInfo)sortMD.elementAt(col), gcol, field);
				sumCB.setSelected(((Boolean) sumCBMD.elementAt(col)).booleanValue());

				setEnabled();
			}
		}
	};

	ListSelectionListener sumListener = new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent evt) {
			int ridx = sumLT.getSelectedIndex();

			if(ridx >= 0) {
				// When leaving a summary row whose formula is invalid, the old row is selected
				// again and the switch is cancelled. That re-selection fires this listener with
				// ridx equal to lastSum, so it does not loop.
				if(ridx != lastSum && lastSum >= 0 &&
				   !updateFormula(lastSum))
				{
					sumLT.setSelectedIndex(lastSum); // restore old
					return;
				}

				lastSum = ridx;

				Field field = (Field) sumMD.elementAt(ridx);
				XTypeNode node = columns.getDataTypeHelper().getDataType(field.createAttributeRef());

				formulaCB.setFormula((String) formulaMD.elementAt(ridx), node);
			}

			setEnabled();
		}
	};

	ActionListener leftGroupListener = new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
			int[] rows = groupLT.getSelectedIndices();
			int col = findCols(rows);

			if(col != -1) {
				// Removing any field removes its whole group, along with the group's entries in
				// the parallel order and summarize lists.
				HierField group = (HierField) groupCols.elementAt(col);

				for(int j = 0; j < group.size(); j++)
					groupMD.removeElement(group.fieldAt(j));

				// Reset because group indices shift after the removal, so the stale index must not
				// receive editor values.
				lastGroup = -1;
				groupCols.removeElementAt(col);
				sortMD.removeElementAt(col);
				sumCBMD.removeElementAt(col);
			}

			// Keeps the same row index selected when it still exists, and otherwise falls back to
			// the last row. That is -1, clearing the selection, when the list is empty.
			if(rows.length > 0 && rows[0] < groupMD.size()) {
				groupLT.setSelectedIndex(rows[0]);
			}
			else {
				groupLT.setSelectedIndex(groupMD.size() - 1);
			}

			setEnabled();
		}
	};

	ActionListener rightGroupListener = new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
			XNode[] nodes = colTree.getSelectedNodes();
			HierField selGroup = new HierField();

			// All selected tree nodes become a single new group. If any of them is already in some
			// group, a message is shown and nothing is added.
			for(int i = 0; i < nodes.length; i++) {
				selGroup.add((Field) nodes[i].getValue());

				if(groupMD.indexOf(selGroup.fieldAt(i)) >= 0) {
					JOptionPane.showMessageDialog(GroupPane.this, dup_group_msg);
					return;
				}
			}

			for(int i = 0; i < selGroup.size(); i++)
				groupMD.addElement(selGroup.fieldAt(i));

			groupCols.addElement(selGroup);
			// New groups default to ascending order with summarizing turned on.
			sortMD.addElement(new OrderInfo(OrderInfo.SORT_ASC));
			sumCBMD.addElement(new Boolean(true));
			moveNext();

			setEnabled();
		}
	};

	ActionListener leftSumListener = new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
			int[] rows = sumLT.getSelectedIndices();

			for(int i = rows.length - 1; i >= 0; i--) {
				lastSum = -1;
				sumMD.removeElementAt(rows[i]);
				formulaMD.removeElementAt(rows[i]);
			}

			if(rows.length > 0 && rows[0] < sumMD.size()) {
				sumLT.setSelectedIndex(rows[0]);
			}
			else {
				sumLT.setSelectedIndex(sumMD.size() - 1);
			}

			setEnabled();
		}
	};

	ActionListener rightSumListener = new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
			XNode[] nodes = colTree.getSelectedNodes();

			// Each selected node becomes its own summary row with the default formula "Sum". The
			// nodes are walked from last to first.
			for(int i = nodes.length - 1; i >= 0; i--) {
				sumMD.addElement(nodes[i].getValue());
				formulaMD.addElement("Sum");
			}

			moveNext();
			setEnabled();
		}
	};

	ItemListener sortedListener = new ItemListener() {
		// Only refreshes the enabled state of the controls.
		public void itemStateChanged(ItemEvent evt) {
			setEnabled();
		}
	};

	/**
	 * Moves the selected grouping row one step. Inside a group it swaps the field with its
	 * neighbour. At the group's edge in the direction of travel it swaps the whole group with the
	 * adjacent group, and the group's order and summarize flag travel with it.
	 */
	class GroupMoveListener implements ActionListener {
	    public GroupMoveListener(int dir) {
		this.dir = dir;
	    }
	  
	    public void actionPerformed(ActionEvent evt) {
		int ridx = groupLT.getSelectedIndex();

		if(ridx < 0)
		    return;

		Object val = groupLT.getSelectedValue();

		for(int i = 0; i < groupCols.size(); i++) {
		    HierField grp = (HierField) groupCols.elementAt(i);
		    int idx =-1;
		    
		    for(int j = 0; j < grp.size(); j++) {
			if(grp.fieldAt(j).equals(val)) {
			    idx = j;
			    break;
			}
		    }

		    if(idx < 0) {
			continue;
		    }

		    // move whole group, swap groups
		    if((dir > 0 && idx == grp.size() - 1) ||
		       (dir < 0 && idx == 0)) {
			HierField grp2 = (HierField) groupCols.elementAt(i + dir);
			groupCols.setElementAt(groupCols.elementAt(i), i + dir);
			groupCols.setElementAt(grp2, i);
			ridx += dir * grp2.size();
			// Saves the editors into lastGroup's slot before sortMD and sumCBMD are swapped, so
			// the pending values move along with their group.
			updateOrder(lastGroup);
			OrderInfo info = (OrderInfo)sortMD.elementAt(i + dir);
			sortMD.setElementAt(sortMD.elementAt(i), i + dir);
			sortMD.setElementAt(info, i);
			Boolean sumed = (Boolean)sumCBMD.elementAt(i + dir);
			sumCBMD.setElementAt(sumCBMD.elementAt(i), i + dir);
			sumCBMD.setElementAt(sumed, i);
			// Cleared because swapping changed which index each group occupies.
			lastGroup = -1;
		    }
		    // move field within group, swap fields
		    else {
			// Example: in group [B,C], selecting B (row 1) and pressing down swaps it to [C,B],
			// and ridx becomes 2, still on B.
			Field fld2 = grp.fieldAt(idx + dir);
			grp.setFieldAt(grp.fieldAt(idx), idx + dir);
			grp.setFieldAt(fld2, idx);
			ridx += dir;
		    }

		    break;
		}

		// update group list
		groupMD = new DefaultListModel();

		for(int i = 0; i < groupCols.size(); i++) {
		    HierField grp = (HierField) groupCols.elementAt(i);

		    for(int j = 0; j < grp.size(); j++) {
			groupMD.addElement(grp.fieldAt(j));
		    }
		}
		
		groupLT.setModel(groupMD);
		groupLT.setSelectedIndex(ridx);
	    }
	    
	    int dir = 1;
	}

	/**
	 * Palette for GroupCellRenderer. Indices wrap, so more multi-field groups than colors reuse
	 * entries.
	 */
	static final Color[] colors = new Color[] {
	    new Color(220,220,255), 
	    new Color(191,199,202),
	    new Color(201,223,170),
	    new Color(173,114,239),
	    new Color(239,114,180),
	    new Color(99,111,220),
	    new Color(238,179,125),
	    new Color(184,227,136)
	};

	ActionListener clearListener = new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
			// Every parallel list is emptied together, and both last-row indices are reset so no
			// stale row receives editor values.
			groupCols.removeAllElements();
			sortMD.removeAllElements();
			sumCBMD.removeAllElements();
			groupMD.removeAllElements();
			sumMD.removeAllElements();
			formulaMD.removeAllElements();
			lastSum = -1;
			lastGroup = -1;
			setEnabled();
		}
	};

	ListCellRenderer groupRenderer = new GroupCellRenderer(this);

	static final String dup_group_msg =
	Catalog.getString("Column already on grouping list!");

	/**
	 * One HierField per group in display order. Index i here matches index i in sortMD and
	 * sumCBMD.
	 */
	Vector groupCols = new Vector();
	XNode colRoot = new XNode(Catalog.getString("Fields"));
	/**
	 * Flattened fields of all groups, which is what the grouping list shows. GroupMoveListener
	 * replaces this model object.
	 */
	DefaultListModel groupMD = new DefaultListModel();
	DefaultListModel sumMD = new DefaultListModel();
	/**
	 * Formula strings, one per sumMD entry at the same index.
	 */
	DefaultListModel formulaMD = new DefaultListModel();
	DefaultListModel sortMD = new DefaultListModel();
	DefaultListModel sumCBMD = new DefaultListModel();
	XNodeTree colTree = new XNodeTree();

	JList groupLT = new JList(groupMD), sumLT = new JList(sumMD);
	JButton leftGroupB, rightGroupB, leftSumB, rightSumB, upGroupB, downGroupB, clearB = new JButton(Catalog.getString("Clear All"));
	SortPane sortpane;
	FormulaPane formulaCB;
	JCheckBox sumCB = new JCheckBox(Catalog.getString("Summarize Group"));

	boolean required;
	/**
	 * Rows whose values the shared editors currently hold, or -1 when no row's values are held.
	 * Listeners use them to save edits before switching rows.
	 */
	int lastSum = -1, lastGroup = -1;

	static String lgif = "/fendato/report/design/images/leftarrow.gif";
	static String rgif = "/fendato/report/design/images/rightarrow.gif";
	static String supgif = "/fendato/report/design/images/small_uparrow.gif";
	static String sdowngif = "/fendato/report/design/images/small_downarrow.gif";
}
