/*
 * BurstManager writes a report's layout and one saved copy per partition into an IndexedDataFile,
 * and later rebuilds a single report from only the partitions a user may see. create stores the
 * layout under a fixed entry name, executes the report, sorts the bursting element's base table by
 * the partition columns and saves the report once per run of equal keys, each time with only that
 * run's rows. open reads the layout, resolves the user's name and roles to partition key strings
 * through cached KeyMap objects, and merges the matching partitions into the first one. Key maps
 * live in the static mapcache and are rebuilt whenever the burst file's modification time changes.
 */
package fendato.sree.internal;

import fendato.report.PreviewView;
import fendato.report.Previewer;
import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.SubreportElement;
import fendato.report.TableLens;
import fendato.report.XSessionManager;
import fendato.report.filter.SortFilter;
import fendato.report.internal.BurstInfo;
import fendato.report.internal.ElementIterator;
import fendato.report.internal.SubreportListener;
import fendato.report.internal.TableGroupable;
import fendato.report.internal.Util;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.QueryGenerator;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.internal.table.ConcatTableLens;
import fendato.report.io.Builder;
import fendato.report.lens.PagedTableLens;
import fendato.report.lens.xnode.XNodeTableLens;
import fendato.uql.ColumnSelection;
import fendato.uql.VariableTable;
import fendato.uql.XFactory;
import fendato.uql.XNode;
import fendato.uql.XPrincipal;
import fendato.uql.XQuery;
import fendato.uql.util.XUtil;
import fendato.util.IndexedDataFile;
import fendato.util.ObjectSwapper;
import fendato.util.Tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * BurstManager, this class manages a report file and splits it into
 * subset so the report data can be shared.
 * 
 */
public class BurstManager {
	/**
	 * Get the burst manager.
	 */
	public static BurstManager getBurstManager() {
		// Created on the first call; later calls return the same instance.
		if(manager == null) {
			manager = new BurstManager();
		}

		return manager;
	}

	/**
	 * Constructor.
	 */
	private BurstManager() {
	}
	
	/**
	 * Create report burst files.
	 * @param file target location.
	 * @param report report sheet.
	 * @param ctx variable table.
	 */
	public void create(File file, ReportSheet report, VariableTable ctx)
		throws Exception {
		BurstInfo info = report.getBurstInfo();

		if(info == null) {
			throw new RuntimeException("Bursting not defined for report");
		}

		Field[] cols = info.getPartitionColumns();

		if(cols == null || cols.length == 0) {
			throw new RuntimeException("Partition columns not defined");
		}

		// The element must be a TableGroupable, or the cast throws ClassCastException.
		TableGroupable target =
			(TableGroupable) report.getElement(info.getElementID());

		if(target == null) {
			throw new RuntimeException("Bursting element not found in report: " + 
										info.getElementID());
		}

		IndexedDataFile idf = new IndexedDataFile(file, true);
		try {
		// The unpartitioned layout is stored first under REPORT_SHEET so open can read the burst
		// info and element id before loading any partition.
		OutputStream rout = idf.getOutputStream(REPORT_SHEET);
		Builder builder = Builder.getBuilder(1, rout);

		builder.write(report);
		rout.close();

		XSessionManager ssman = XSessionManager.getSessionManager();
		// Executing the report runs its queries; the base table read next holds the result that
		// the partitions are cut from.
		ssman.execute(report, ctx, null);
		TableLens table = target.getBaseTable();
		int[] indices = new int[cols.length];
		int cnt = 1;

		// Each partition Field is mapped to a column index in the result; a missing column aborts
		// with an exception after the layout entry has already been written.
		for(int i = 0; i < indices.length; i++) {
			indices[i] = Util.findColumn(table, cols[i]);

			if(indices[i] < 0) {
				throw new RuntimeException("Partition column not found in result: " + cols[i]);
			}
		}

		// Sorting on the partition columns puts rows with equal keys next to each other, which the
		// grouping loop depends on; unsorted keys A, B, A would otherwise form separate runs.
		SortFilter filter = new SortFilter(table, indices);
		PartitionKey pkey = null, npkey = null;
		PagedTableLens nlens = null;

		// Starts at row 1 (cnt) because row 0 is the header; moreRows ends the loop.
		for(int row = cnt; filter.moreRows(row); row++) {
			npkey = new PartitionKey(filter, row, indices);

			// A new partition starts on the first data row or when the key differs from the
			// previous row's: for keys A, A, B, rows 1 and 2 go to "A" and row 3 starts "B".
			if(nlens == null || !npkey.equals(pkey)) {
				if(nlens != null) {
					// The report object is reused for every partition, so the finished table must
					// be set on the target element before each save.
					nlens.complete();
					
					OutputStream oout = idf.getOutputStream(pkey.toString());
					
					target.setTable(nlens);
					
					Builder.saveReport(report, oout);
					
					oout.close();
				}

				// Each partition table reports one header row, which is filled by copying the
				// sorted table's row 0 first.
				nlens = new PagedTableLens() {
					public int getHeaderRowCount() {
						return 1;
					}
				};

				nlens.setColCount(filter.getColCount());

				pkey = npkey;
				addRow(nlens, filter, 0);
			}

			addRow(nlens, filter, row);
		}

		// The last run is never written inside the loop because no key change follows it; with no
		// data rows nlens stays null and only the layout entry exists.
		if(nlens != null) {
			nlens.complete();

			OutputStream oout = idf.getOutputStream(pkey.toString());

			target.setTable(nlens);

			Builder.saveReport(report, oout);

			oout.close();
		}
		}
		finally {
			idf.close();
		}
	}

	// add row of data to ptable.
	private static void addRow(PagedTableLens target, TableLens table, int row) {
		// Copies every column of one row into a fresh array and appends it to the partition table.
		Object[] data = new Object[table.getColCount()];

		for(int i = 0; i < data.length; i++) {
			data[i] = table.getObject(row, i);
		}
		
		target.addRow(data);
	}

	/**
	 * Open a burst file.
	 */
	public ReportSheet open(File file, Principal user) throws Exception {
		IndexedDataFile idf = new IndexedDataFile(file, false);
		
		try {
			InputStream rin = idf.getInputStream(REPORT_SHEET);
			Builder builder = Builder.getBuilder(1, rin);
			ReportSheet report = builder.read(".");
			BurstInfo info = report.getBurstInfo();
			rin.close();

			// These strings come from the same PartitionKey.toString used by create, so they match
			// the entry names written there.
			Object[] keys = getUserPartitionKeys(user, report, file.lastModified());
			ArrayList reps = new ArrayList();
			ReportSheet rep;

			for(int i = 0; i < keys.length; i++) {
				InputStream in = idf.getInputStream(keys[i]);

				// A key with no entry means the burst run produced no rows for it, so it is
				// skipped.
				if(in == null) {
					ReportLog.print("No data in the burst file for: " + keys[i], 
									ReportLog.DEBUG);
					continue; // not matching
				}

				rep = Builder.readReport(in);
				reps.add(rep);
				in.close();
			}

			if(reps.size() == 0) {
				ReportLog.print("No match found for user in the burst file: " + 
								user.getName() + " [" + keys.length + "]", 
								ReportLog.DEBUG);
				// Returns null rather than an empty report when none of the user's keys has an
				// entry.
				return null;
			}

			// merge the buckets together.
			ReportSheet frep = (ReportSheet) reps.get(0);

			// The first partition read becomes the result and the others' tables are appended to
			// it; the order follows the key set, which has no defined order.
			for(int i = 1; i < reps.size(); i++) {
				rep = (ReportSheet) reps.get(i);
				mergeReport(frep, rep, info.getElementID());
			}

			return frep;
		}
		finally {
			idf.close();
		}
	}

	/**
	 * Merge and accumulate the data from two reports.
	 */
	private void mergeReport(ReportSheet target, ReportSheet src, 
							 String elementId)
	{
		// A null source report leaves the target unchanged.
		if(src == null) {
			return;
		}

		TableGroupable tgroup = (TableGroupable) src.getElement(elementId);
		TableGroupable mgroup = (TableGroupable) target.getElement(elementId);

		if(mgroup != null && tgroup != null) {
			TableLens table = tgroup.getBaseTable();
			TableLens ptable = mgroup.getBaseTable();

			// todo: check for identital table structure
			if(ptable instanceof ConcatTableLens) {
				((ConcatTableLens) ptable).addTable(table);
			}
			else {
				// The first merge wraps both tables, source first; later merges append to that
				// ConcatTableLens. With P1, P2, P3 this gives Concat(P2, P1) and then P3 added.
				ptable = new ConcatTableLens(table, ptable);
			}

			mgroup.setTable(ptable);
		}

		// For each subreport in the target, the data map of the first execute listener of the
		// same-named subreport in the source is copied in, so source entries replace equal keys.
		Enumeration elems = ElementIterator.elements(target);

		while(elems.hasMoreElements()) {
			ReportElement elem = (ReportElement) elems.nextElement();

			// copy the data map of sub report
			if(elem instanceof SubreportElement) {
				SubreportElement src2 = (SubreportElement) 
					src.getElement(elem.getFullName());
				SubreportListener l = null;
				Enumeration it = ((SubreportElement) elem).getSubreport()
					.getExecuteListeners();

				if(it.hasMoreElements()) {
					l = (SubreportListener) it.nextElement();
				}

				SubreportListener l2 = null;
				it = src2.getSubreport().getExecuteListeners();

				if(it.hasMoreElements()) {
					l2 = (SubreportListener) it.nextElement();
				}

				if(l != null && l2 != null) {
					l.getDataMap().putAll(l2.getDataMap());
				}
			}
		}
	}

	// get user(role) partition keys
	private Object[] getUserPartitionKeys(Principal user, ReportSheet report, 
										  long lastModified)
		throws Exception
	{
		BurstInfo info = report.getBurstInfo();
		Set keys = new HashSet();

		// Keys for the user name come from the user query's map.
		if(info.getUserQuery() != null) {
			Object cachekey =
				getCacheKey(info.getUserQuery(), info.getPartitionColumns());
			KeyMap map = (KeyMap) mapcache.get(cachekey);

			// A cached map built for a different file modification time is dropped from both the
			// cache and the object swapper, then rebuilt below.
			if(map != null && map.getLastModified() != lastModified) {
				mapcache.remove(cachekey);
				ObjectSwapper.getObjectSwapper().remove(map.swapKey);
				map = null;
			}

			if(map == null) {
				map = new UserKeyMap(info);
				map.load(report);
				map.setLastModified(lastModified);
				mapcache.put(cachekey, map);
			}

			keys.addAll(map.getKeys(user.getName()));
		}

		// Role keys are added only for an XPrincipal; collecting into a Set removes keys granted
		// by both the name and a role.
		if(info.getRoleQuery() != null && user instanceof XPrincipal) {
			Object cachekey =
				getCacheKey(info.getRoleQuery(), info.getPartitionColumns());
			KeyMap map = (KeyMap) mapcache.get(cachekey);

			if(map != null && map.getLastModified() != lastModified) {
				mapcache.remove(cachekey);
				ObjectSwapper.getObjectSwapper().remove(map.swapKey);
				map = null;
			}

			if(map == null) {
				map = new RoleKeyMap(info);
				map.load(report);
				map.setLastModified(lastModified);
				mapcache.put(cachekey, map);
			}

			String[] roles = XUtil.getUserRoles(user);

			for(int i = 0; i < roles.length; i++) {
				keys.addAll(map.getKeys(roles[i]));
			}
		}

		return keys.toArray();
	}

	// The key map cache, using source attr as the key.
	private Object getCacheKey(SourceAttr source, Field[] paramColumns) {
		// The cache key is the text of the query followed by the partition columns, so bursts with
		// the same query and columns share one map.
		StringBuffer buf = new StringBuffer();

		buf.append(source);

		for(int i = 0; paramColumns != null && i < paramColumns.length; i++) {
			buf.append(paramColumns[i]);
		}

		return buf.toString();
	}

	// partition key
	static class PartitionKey {
		/**
		 * Constructor. This constructor should only be used by
		 * persistence.
		 */
		public PartitionKey() {
		}

		/**
		 * Constructor.
		 * @param table data table.
		 * @param row row index.
		 * @param cols partition column indices.
		 */
		public PartitionKey(TableLens table, int row, int[] cols) {
			// Holds the values of the given partition columns in one row.
			tuple = new Object[cols.length];

			for(int i = 0; i < tuple.length; i++) {
				tuple[i] = table.getObject(row, cols[i]);
			}
		}

		/**
		 * Check if this key is equal to the specified object.
		 */
		public boolean equals(Object obj) {
			// Any non-PartitionKey argument, null included, makes the cast or field access throw,
			// and the catch turns that into false.
			try {
				PartitionKey key = (PartitionKey) obj;

				if(key.tuple.length != tuple.length) {
					return false;
				}

				for(int i = 0; i < tuple.length; i++) {
					if(!Tool.equals(tuple[i], key.tuple[i])) {
						return false;
					} 
				}

				return true;
			}
			catch(Exception ex) {
				return false;
			}
		}

		/**
		 * Get the text representation of the key.
		 */
		public String toString() {
			// Values are joined with ":::", so the values East and 2 give "East:::2"; this string
			// names the file entry and is what key maps store.
			StringBuffer buf = new StringBuffer();

			for(int i = 0; i < tuple.length; i++) {
				if(i > 0) {
					buf.append(":::");
				}

				buf.append(tuple[i]);
			}

			return buf.toString();
		}

		private Object[] tuple = new Object[0];
	}

	// a generic key map
	static abstract class KeyMap implements Serializable, ObjectSwapper.ManagedObject {
		/**
		 * Create a KeyMap object for the specified burstInfo.
		 */
		public KeyMap(BurstInfo info) {
			// Maps built for user and role queries share this base; subclasses choose the query
			// and columns.
			this.burstInfo = info;
		}

		/**
		 * Set the last modified time of the parent for managing cache.
		 */
		public void setLastModified(long modified) {
			this.lastModified = modified;
		}

		/**
		 * Get the last modified time of the parent for managing cache.
		 */
		public long getLastModified() {
			return this.lastModified;
		}

		/**
		 * Get the keys of the specified key (user or role).
		 * @param name user or role name.
		 */
		public synchronized Vector getKeys(String name) {
			// After clear the table is gone, so the swapper is asked to restore it before lookup.
			if(keymap == null) {
				ObjectSwapper.getObjectSwapper().restore(swapKey);
			}

			Vector v = (Vector) keymap.get(name);

			// An unknown name yields an empty Vector, not null.
			return (v == null) ? new Vector() : v;
		}

		/**
		 * Load Object from report generation.
		 */
		public void load(ReportSheet rep) throws Exception {
			// The user or role column is the first selected attribute, followed by one data column
			// per partition column, in partition order.
			SourceAttr source = getSourceAttr();
			QueryGenerator query = null;
			VariableTable ctx = new VariableTable();
			ColumnSelection cols = new ColumnSelection();
			ColumnSelection fullcols = new ColumnSelection();
			cols.addAttribute(getColumn(), false);
			fullcols.addAttribute(getColumn(), true);
			Field[] fields = burstInfo.getPartitionColumns();

			for(int i = 0; i < fields.length; i++) {
				Field col = getDataColumn(fields[i]);
				cols.addAttribute(col, false);
				fullcols.addAttribute(col, true);
			}

			XQuery xquery;

			// Sources of type 1 are queried through a BindingAttr with the full column selection;
			// others are queried from the source directly.
			if(source.getType() == 1) {
				BindingAttr battr = new BindingAttr();
				battr.setSourceAttr(source);
				battr.getColumnSelectionAttr().setColumnSelection(fullcols);
				battr.getColumnSelectionAttr().setQueryColumnSelection(fullcols);

				xquery = QueryGenerator.getXQuery(battr, null, rep, ctx, null);
			}
			else {
				xquery = QueryGenerator.getXQuery(source, rep);
			}

			Object session = XSessionManager.getSessionManager().getSession();
			XNode root = XFactory.getDataService().execute(session, xquery, ctx, 
														   null);
			TableLens table = new XNodeTableLens(root);

			int ucol = Util.findColumn(table, getColumn());
			// One less than the attribute count, because attribute 0 is the user or role column;
			// the loop reads attribute i + 1.
			int[] pcols = new int[cols.getAttributeCount() - 1];

			if(ucol < 0) {
				throw new RuntimeException("User column not found in query: " +
										   source.getSource() + " " + 
										   getColumn());
			}

			for(int i = 0; i < pcols.length; i++) {
				pcols[i] = Util.findColumn(table, cols.getAttribute(i + 1));

				if(pcols[i] < 0) {
					throw new RuntimeException("Data column not found in query: " +
											   source.getSource() + " " + 
											   cols.getAttribute(i + 1));
				}
			}

			// Row 0 is the header; rows with a null user or role value are skipped, and each
			// remaining row adds its key string under that name.
			for(int row = 1; table.moreRows(row); row++) {
				Object uobj = table.getObject(row, ucol);

				if(uobj != null) {
					String uname = uobj.toString();
					PartitionKey key = new PartitionKey(table, row, pcols);
					Vector keys = (Vector) keymap.get(uname);

					if(keys == null) {
						keymap.put(uname, keys = new Vector());
					}

					keys.add(key.toString());
				}
			}
			
			// Registers with the swapper only after the table is filled; the returned key is
			// needed to restore or remove it later.
			swapKey = ObjectSwapper.getObjectSwapper().add(this);
		}

		/**
		 * Write this object to file.
		 */
		public synchronized void write(ObjectOutputStream out)
			throws IOException
		{
			// Only the name-to-keys table is persisted, not the burst info or timestamps.
			out.writeObject(keymap);
		}

		/**
		 * Read this object from file.
		 */
		public synchronized void read(ObjectInputStream in)
			throws IOException
		{
			try {
				// A ClassNotFoundException is logged and leaves keymap unchanged.
				keymap = (Hashtable) in.readObject();
			}
			catch(ClassNotFoundException ex) {
				ReportLog.print(ex, ReportLog.ERROR);
			}
		}

		/**
		 * Call to free the memory.
		 */
		public synchronized void clear() {
			// Dropping the table frees memory; getKeys restores it on next use.
			keymap = null;
		}

		/**
		 * Get the source attribute for the specified key type.
		 */
		protected abstract SourceAttr getSourceAttr();

		/**
		 * Get the column containing the user or role info.
		 */
		protected abstract Field getColumn();

		/**
		 * Get the column containing the user or role paramater.
		 */
		protected abstract Field getDataColumn(Field pcolumn);

		protected BurstInfo burstInfo;
		/**
		 * Maps a user or role name to a Vector of partition key strings.
		 */
		private Hashtable keymap = new Hashtable();
		private ObjectSwapper.SwapKey swapKey = null;
		/**
		 * Modification time of the burst file the map was built from, compared in
		 * getUserPartitionKeys.
		 */
		private long lastModified;
	}

	// user key map
	static class UserKeyMap extends KeyMap {
		/**
		 * Keys come from the burst info's user query, user column and user data columns.
		 */
		public UserKeyMap(BurstInfo binfo) {
			super(binfo);
		}
		
		/**
		 * Get the source attribute for the specified key type.
		 */
		protected SourceAttr getSourceAttr() {
			return burstInfo.getUserQuery();
		}

		/**
		 * Get the column containing the user or role info.
		 */
		protected Field getColumn() {
			return burstInfo.getUserColumn();
		}

		/**
		 * Get the column containing the user or role paramater.
		 */
		protected Field getDataColumn(Field pcolumn) {
			return burstInfo.getUserDataColumn(pcolumn);
		}
	}

	// role key map
	static class RoleKeyMap extends KeyMap {
		/**
		 * Keys come from the burst info's role query, role column and role data columns.
		 */
		public RoleKeyMap(BurstInfo binfo) {
			super(binfo);
		}
		
		/**
		 * Get the source attribute for the specified key type.
		 */
		protected SourceAttr getSourceAttr() {
			return burstInfo.getRoleQuery();
		}

		/**
		 * Get the column containing the user or role info.
		 */
		protected Field getColumn() {
			return burstInfo.getRoleColumn();
		}

		/**
		 * Get the column containing the user or role paramater.
		 */
		protected Field getDataColumn(Field pcolumn) {
			return burstInfo.getRoleDataColumn(pcolumn);
		}
	}

	/**
	 * Main method to test a bursting file.
	 */
	public static void main(String[] args) {
		// With a .srt first argument a burst file is created at the second path; with a .srb first
		// argument it is opened for the user named by the second argument and previewed; other
		// arguments do nothing.
		if(args.length < 2) {
			System.exit(0);
		}

		BurstManager manager = BurstManager.getBurstManager();

		if(args[0].endsWith(".srt")) {
			try {
				Builder builder = Builder.getBuilder(1,
													 new FileInputStream(args[0]));
				ReportSheet report = builder.read(".");

				manager.create(new File(args[1]), report, null);
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}

			System.exit(0);
		}
		else if(args[0].endsWith(".srb")) {
			try {
				// The principal carries only the given name.
				XPrincipal user = new XPrincipal(args[1]);
				ReportSheet report = manager.open(new File(args[0]), user);

				if(report == null) {
					System.err.println("Report not available for: " + args[1]);
					System.exit(0);
				}

				PreviewView view = Previewer.createPreviewer();;

				view.pack();
				view.setVisible(true);
				view.print(report);
				view.setExitOnClose(true);
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Entry name of the layout, kept apart from the ":::"-joined partition key names.
	 */
	private static final String REPORT_SHEET = "__report_sheet__";
	private static BurstManager manager;
	/**
	 * Shared by all calls; maps the cache key text to its KeyMap.
	 */
	private static Hashtable mapcache = new Hashtable();
}
