package fendato.report.composition.optimize;

import fendato.report.ReportLog;
import fendato.uql.ColumnSelection;
import fendato.uql.Condition;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionList;
import fendato.uql.ConditionListWrapper;
import fendato.uql.XNode;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.ConcatenatedTableAssembly;
import fendato.uql.asset.GroupRef;
import fendato.uql.asset.JoinTableAssembly;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.TableAssemblyOperator;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.erm.DataRef;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * RangeTransformer is used to convert the column to non-range column.
 *
 * Handles the fields in column selection, aggregate info, pre/post condition
 * filter and pre/post runtime filter.
 */
public class RangeTransformer extends QueryTransformer{
	/**
	 * Apply the transformation to the assembly.
	 * @param descriptor the detailed information of the query.
	 * @return true if success, false otherwise.
	 */
	@Override
	public boolean transform(OptimizationDescriptor descriptor) {
		XNode node = OptimizationTool.buildQueryTree(
			descriptor.getWorksheet(), descriptor.getAssembly());

		// Without a source, only an embedded MV may still be transformed.
		if(OptimizationTool.getSource(node) == null && !descriptor.isEmbeddedMV()) {
			return false;
		}

		Map map = new HashMap();
		copyToMap(node, map);
		
		// The whole tree is validated before anything is changed, so a rejection leaves every
		// assembly untouched.
		if (!isTransformationValid(map, descriptor)) {
			return false;
		}
		
		try {
			transform0(map, descriptor);
		}
		catch(Exception ex) {
			ReportLog.print(ex, ReportLog.WARNING);
			return false;
		}
		
		return true;
	}

	/**
	 * Copy the assembly into the map.
	 * @param node the parent node.
	 * @param map used to store the assemblies.
	 */
	private void copyToMap(XNode node, Map map) {
		// Nodes are keyed by name; a later node with the same name replaces an earlier one.
		map.put(node.getName(), node);
		
		for (int i = 0; i < node.getChildCount(); i++) {
			copyToMap(node.getChild(i), map);
		}
	}
	
	/**
	 * Test if the selection of range column is valid.
	 * @param map a collection of all assemblies in the node.
	 * @param descriptor the detailed information of the query.
	 * @return true if valid, false otherwise.
	 */
	private boolean isTransformationValid(Map map,
		OptimizationDescriptor descriptor) {
		Map selectionColumns = descriptor.getSelectionColumns();

		for (Iterator iter = selectionColumns.keySet().iterator();
			iter.hasNext();) {
			String aname = (String) iter.next();
			List lst = (List) selectionColumns.get(aname);
			XNode node = (XNode) map.get(aname);

			// Selections for assemblies outside this query tree are ignored.
			if (node == null) {
				continue;
			}

			TableAssembly assembly = (TableAssembly) node.getValue();
			ColumnSelection lcolumns = assembly.getColumnSelection();

			for (int i = 0; i < lst.size(); i++) {
				WSColumn wscolumn = (WSColumn) lst.get(i);

				if (wscolumn.getRangeInfo() == null) {
					continue;
				}

				DataRef ref = normalizeColumn(wscolumn.getDataRef(), lcolumns);
				XNode pnode = node;
				TableAssembly pass = assembly;
				TableAssembly root = null;
				boolean baseAttributes = false;
				DataRef rootBaseAttr = null;
				
				// check from the descendant to ancestor
				while (pnode != null) {
					ColumnSelection pcolumns = pass.getColumnSelection();
					// When the column is found, the selection's own instance is used so later
					// equality checks match it.
					int rindex = pcolumns.indexOfAttribute(ref);
					
					if (rindex >= 0) {
						ref = pcolumns.getAttribute(rindex);
					}

					if (!isTransformationValid(pass, ref, root,
						rootBaseAttr, baseAttributes, descriptor)) {
						return false;
					}

					pnode = pnode.getParent();
					root = pass;
					rootBaseAttr = ref;

					// At the top of the tree, an assembly whose name starts with "V_" and still
					// uses the range column blocks the whole transformation.
					if(pnode == null && pass.getName().startsWith("V_") && useColumn(pass, ref)) {
						descriptor.addFault(TransformationFault.rangeColumnInUse(ref));
						return false;
					}
					
					// The parent refers to this column as an outer attribute named after the child
					// assembly, so the ref is remapped before moving up a level.
					ref = AssetUtil.getOuterAttribute(pass.getName(), ref);
					pass = pnode == null ? null : (TableAssembly) pnode.getValue();
					baseAttributes = true;
				}
			}
		}

		return true;
	}
	
	/**
	 * Check if the column is used by the table view.
	 */
	private boolean useColumn(TableAssembly assembly, DataRef ref) {
		ColumnSelection columns = assembly.getColumnSelection();
		AggregateInfo aggregates = assembly.getAggregateInfo();
		
		// With aggregates, only group, aggregate or secondary column use counts; without them,
		// plain membership in the selection does.
		if(!aggregates.isEmpty()) {
			if(aggregates.containsGroup(ref) || aggregates.containsAggregate(ref)) {
		 		return true;
	 		}

			for(int i = 0; i < aggregates.getAggregateCount(); i++) {
				if(ref.equals(aggregates.getAggregate(i).getSecondaryColumn())) {
					return true;
				}
			}
		}
		else {
			return columns.containsAttribute(ref);
		}
		
		return false;
	}

	/**
	 * Test if the range field is used by the assembly, e.g. in the
	 * child assembly's join condition or in the conditions.
	 * @param assembly the parent assembly.
	 * @param ref the field in the parent assembly used in child assembly.
	 * @param root the child assembly.
	 * @param base the range field in the child assembly.
	 * @param baseAttributes a flag, if true the assembly is an ancestor of the
	 * table holding the range column.
	 * @param descriptor the detailed information of the query.
	 * @return true if valid, false otherwise.
	 */
	private boolean isTransformationValid(TableAssembly assembly, DataRef ref,
		TableAssembly root, DataRef base, boolean baseAttributes,
		OptimizationDescriptor descriptor) {
		if (assembly == null) {
			return false;
		}

		// baseAttributes is false only for the assembly that owns the selection. Joins,
		// concatenations and runtime conditions are checked only on its ancestors.
		if (baseAttributes) {
			if (assembly instanceof ConcatenatedTableAssembly) {
				// root is the child assembly and base is the column as the child names it; a
				// concatenation cannot take a range column the child exposes.
				ColumnSelection cols = root.getColumnSelection(true);
				
				if (cols.containsAttribute(base)) {
					descriptor.addFault(TransformationFault.rangeColumnInConcatenation(ref));
					return false;
				}
			}
			else if (assembly instanceof JoinTableAssembly) {
				JoinTableAssembly joinTable = (JoinTableAssembly) assembly;

				for (Enumeration e = joinTable.getOperatorTables();
					e.hasMoreElements();) {
					String[] tables = (String[]) e.nextElement();
					TableAssemblyOperator joinOperator = joinTable.getOperator(tables[0],
																			   tables[1]);
					// A missing operator for a table pair is treated as having no join conditions.
					TableAssemblyOperator.Operator[] operators = joinOperator == null ?
						new TableAssemblyOperator.Operator[0] :
						joinOperator.getOperators();

					for (int i = 0; i < operators.length; i++) {
						DataRef lref = operators[i].getLeftAttribute();
						DataRef rref = operators[i].getRightAttribute();

						// Join operators refer to the child's attributes, so they are compared
						// against base rather than the outer ref.
						if (base.equals(lref) || base.equals(rref)) {
							descriptor.addFault(TransformationFault.rangeColumnInUse(ref));
							return false;
						}
					}
				}
			}

			if (containsDataRef(assembly.getPreRuntimeConditionList(), ref)) {
				descriptor.addFault(TransformationFault.rangeColumnInUse(ref));
				return false;
			}

			if (containsDataRef(assembly.getPostRuntimeConditionList(), ref)) {
				descriptor.addFault(TransformationFault.rangeColumnInUse(ref));
				return false;
			}
		}

		if (containsDataRef(assembly.getPreConditionList(), ref)) {
			descriptor.addFault(TransformationFault.rangeColumnInUse(ref));
			return false;
		}

		if (containsDataRef(assembly.getPostConditionList(), ref)) {
			descriptor.addFault(TransformationFault.rangeColumnInUse(ref));
			return false;
		}

		if (containsDataRef(assembly.getAggregateInfo(), ref)) {
			descriptor.addFault(TransformationFault.rangeColumnInUse(ref));
			return false;
		}

		return true;
	}

	/**
	 * Test if the aggregates contain the specified column.
	 * @param info the aggregate info.
	 * @param ref the data ref to be tested.
	 * @return true if contain, false otherwise.
	 */
	private boolean containsDataRef(AggregateInfo info, DataRef ref) {
		if (info == null || ref == null) {
			return false;
		}

		return info.containsAggregate(ref);
	}

	/**
	 * Test if a condition list contains the specified column.
	 * @param list the condition list to be tested.
	 * @param ref the data ref to be tested.
	 * @return true if contain, false otherwise.
	 */
	private boolean containsDataRef(ConditionListWrapper list, DataRef ref) {
		if (list == null || ref == null) {
			return false;
		}

		ConditionList cond = list.getConditionList();

		// Only even positions are read as condition items and odd positions are skipped, so each
		// step moves by two.
		for (int i = 0; i < cond.getSize(); i += 2) {
			ConditionItem item = cond.getConditionItem(i);

			if (ref.equals(item.getAttribute())) {
				return true;
			}

			if (!(item.getXCondition() instanceof Condition)) {
				continue;
			}

			Condition condition = item.getCondition();
			int vcnt = condition.getValueCount();
			
			for(int j = 0; j < vcnt; j++) {
				// A condition value can itself be a field reference, so a column compared against
				// another condition's field also counts as in use.
				if(ref.equals(condition.getValue(j))) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Apply the transformation to the assembly.
	 * @param map a collection of all assemblies in the node.
	 * @param descriptor the detailed information of the query.
	 * @exception Exception if encountered unexpected exception.
	 */
	private void transform0(Map map, OptimizationDescriptor descriptor)
		throws Exception {
		Map selectionColumns = descriptor.getSelectionColumns();

		for (Iterator iter = selectionColumns.keySet().iterator();
			iter.hasNext();) {
			String aname = (String) iter.next();
			// transformRange removes and adds entries in the descriptor's selection list for this
			// assembly, so the loop walks a copy and sees only the original columns.
			List lst = new ArrayList((List) selectionColumns.get(aname));
			XNode node = (XNode) map.get(aname);

			if (node == null) {
				continue;
			}

			TableAssembly assembly = (TableAssembly) node.getValue();
			assembly.getColumnSelection();

			for (int i = 0; i < lst.size(); i++) {
				WSColumn wscolumn = (WSColumn) lst.get(i);

				RangeInfo rangeinfo = wscolumn.getRangeInfo();

				if (rangeinfo != null) {
					transformRange(assembly, wscolumn, rangeinfo, node,
								   descriptor);
				}
			}
		}
	}

	/**
	 * Convert the range column to the non-range column.
	 * @param assembly the table assembly containing the selection.
	 * @param wscolumn the column to be processed.
	 * @param rangeinfo the RangeInfo to be convert.
	 * @param node the query node of the assembly.
	 * @param descriptor the descriptor contains the detailed information of the query.
	 * @exception Exception if encountered unexpected exception.
	 */
	private void transformRange(TableAssembly assembly, WSColumn wscolumn,
		RangeInfo rangeinfo, XNode node, OptimizationDescriptor descriptor)
		throws Exception {
		ColumnSelection columns = assembly.getColumnSelection();
		DataRef ref = normalizeColumn(wscolumn.getDataRef(), columns);
		
		// A column that cannot be found is logged and skipped.
		if (ref == null) {
			ReportLog.print("Column not found: " + assembly + ", " + wscolumn +
							" in " + columns + "!", ReportLog.WARNING);
			return;
		}
		
		int rangetype = rangeinfo.getRangeType();

		// Range type 3 leaves runtime condition values as they are; every other type converts them
		// with dateToNumber.
		if (rangetype != 3) {
			RangeInfo.dateToNumber(assembly.getPreRuntimeConditionList(), ref, rangetype);
			RangeInfo.dateToNumber(assembly.getPostRuntimeConditionList(), ref, rangetype);
		}

		// generate column based on range info
		ColumnRef newcol = rangeinfo.getExpression(assembly, ref);

		// add it to assembly
		columns.addAttribute(newcol);

		// rename range column to new column
		renameColumn(assembly, ref, newcol, false);
		
		DataRef dref = getSelectionDataRef(newcol);
		// add the new column to selection list
		WSColumn wsc = new WSColumn(assembly.getName(), dref);
		List colsSelection = descriptor.getSelectionColumns(assembly.getName());
		// The new column replaces the range column in the descriptor, so later steps see the
		// non-range column.
		colsSelection.remove(wscolumn);
		colsSelection.add(wsc);
		
		XNode pnode = node.getParent();
		DataRef rootDataRef = ref;
		ColumnRef rootNewCol = newcol;
		
		while (pnode != null) {
			TableAssembly pass = (TableAssembly) pnode.getValue();
			// Each ancestor sees the column through its direct child, so the outer refs are
			// rebuilt from the child's name at every level.
			rootDataRef = AssetUtil.getOuterAttribute(assembly.getName(), rootDataRef);
			DataRef rootCol = AssetUtil.getOuterAttribute(assembly.getName(), rootNewCol);
			renameColumn(pass, new ColumnRef(rootDataRef), new ColumnRef(rootCol), true);
			rootNewCol = new ColumnRef(rootCol);
			assembly = pass;
			pnode = pnode.getParent();
		}
	}

	/**
	 * Rename the range column to non-range column.
	 * @param assembly the table assembly containing the range column.
	 * @param oref the original range column.
	 * @param nref the real column.
	 * @param outer if true, a columnSelection generated from the merge of
	 * column and aggregate need be renamed too.
	 */
	private void renameColumn(TableAssembly assembly, DataRef oref, DataRef nref, 
		boolean outer) {
		// Ancestors also rename the selection from getColumnSelection(false), which is built from
		// merging columns and aggregates.
		if(outer) {
			ColumnSelection ocolumns = assembly.getColumnSelection(false);
			renameColumn(ocolumns, oref, nref);
		}
		
		ColumnSelection columns = assembly.getColumnSelection(true);
		renameColumn(columns, oref, nref);
		AggregateInfo info = assembly.getAggregateInfo();
		renameColumn(info, oref, nref);
		RangeInfo.renameColumn(assembly.getPreRuntimeConditionList(), oref, nref);
		RangeInfo.renameColumn(assembly.getPostRuntimeConditionList(), oref, nref);
		RangeInfo.renameColumn(assembly.getPreConditionList(), oref, nref);
		RangeInfo.renameColumn(assembly.getPostConditionList(), oref, nref);
		// The column selection is reset after all renames so it is rebuilt from the updated refs.
		assembly.resetColumnSelection();
	}
	
	/**
	 * Rename column from dataRef 1 to dataRef 2 in column selection.
	 * @param columns the column selection.
	 * @param dref1 the dataRef 1 to be renamed.
	 * @param dref2 the dataRef 2 a new dataRef.
	 */
	private void renameColumn(ColumnSelection columns, DataRef dref1, DataRef dref2) {
		int index  = columns.indexOfAttribute(dref1);
		
		if(index < 0) {
			return;
		}
		
		// The ref is replaced in place, keeping the column's position.
		columns.setAttribute(index, dref2);
	}
	
	/**
	 * Rename column from dataRef 1 to dataRef 2 in aggregationInfo.
	 * @param info the aggregate info.
	 * @param dref1 the dataRef 1 to be renamed.
	 * @param dref2 the dataRef 2 a new dataRef.
	 */
	private void renameColumn(AggregateInfo info, DataRef dref1, DataRef dref2) {
		if (info == null) {
			return;
		}
		
		// Only group refs are renamed. An aggregate on the range column has already failed
		// validation.
		GroupRef group = info.getGroup(dref1);
		
		if(group == null) {
			return;
		}
		
		group.setDataRef(dref2);
	}
}
