package fendato.uql.util;

import fendato.report.ReportLog;
import fendato.uql.VariableTable;
import fendato.uql.XNode;
import fendato.uql.XSequenceNode;
import fendato.uql.XTableNode;
import fendato.uql.object.DataHelper;
import fendato.uql.path.PathNode;
import fendato.uql.path.XNodePath;
import fendato.uql.path.XSelection;
import fendato.uql.path.expr.Expr;
import fendato.uql.path.expr.NameExpr;
import fendato.uql.schema.BooleanValue;
import fendato.uql.schema.ByteValue;
import fendato.uql.schema.CharacterValue;
import fendato.uql.schema.DateValue;
import fendato.uql.schema.DoubleValue;
import fendato.uql.schema.FloatValue;
import fendato.uql.schema.IntegerValue;
import fendato.uql.schema.LongValue;
import fendato.uql.schema.ShortValue;
import fendato.uql.schema.StringValue;
import fendato.uql.schema.TimeInstantValue;
import fendato.uql.schema.TimeValue;
import fendato.uql.schema.XTypeNode;
import fendato.uql.schema.XValueNode;
import fendato.util.GroupedThread;
import fendato.util.IteratorEnumeration;
import fendato.util.Tool;

import java.beans.Introspector;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Transform a Java object or a set of Java objects into an XNode.
 * The XNode will follow corresponding java beans structure.
 */
public class Object2XNode {
	/**
	 * Create a xnode object tree.
	 */
	public XNode createTree(String name, Object obj, int mode) throws Exception {
		// The public entry points always start with an empty cache, so nothing is shared between
		// separate calls.
		return createTree(name, obj, mode, null, new Hashtable());
	}
	
	/**
	 * Create a xnode object tree.
	 */
	public XNode createTree(String name, Object obj, DataHelper helper)
		throws Exception
	{
		return createTree(name, obj, 0, helper, new Hashtable());
	}

	private XNode createTree(String name, Object obj, int mode, DataHelper helper,
		Hashtable values) throws Exception
	{
		// The queue holds values of user-defined types already scheduled for conversion; the
		// getter and field passes skip any value found in it, which stops endless recursion
		// through cyclic object graphs.
		return createTree(name, obj, mode, helper, values, new HashSet());
	}

	/**
	 * Create a xnode object tree.
	 */
	private XNode createTree(String name, Object obj, int mode,
		DataHelper helper, Hashtable values, HashSet queue) throws Exception
	{
		if(obj instanceof Boolean) {
			return new BooleanValue(name, obj);
		}
		else if(obj instanceof Character) {
			// A Character becomes a one-character string value.
			return new StringValue(name, obj.toString());
		}
		else if(obj instanceof Character) {
			return new CharacterValue(name, obj);
		}
		else if(obj instanceof Byte) {
			return new ByteValue(name, obj);
		}
		else if(obj instanceof Short) {
			return new ShortValue(name, obj);
		}
		else if(obj instanceof Integer) {
			return new IntegerValue(name, obj);
		}
		else if(obj instanceof Long) {
			return new LongValue(name, obj);
		}
		else if(obj instanceof Float) {
			return new FloatValue(name, obj);
		}
		else if(obj instanceof Double) {
			return new DoubleValue(name, obj);
		}
		else if(obj instanceof BigDecimal) {
			return new DoubleValue(name, obj);
		}
		else if(obj instanceof BigInteger) {
			return new LongValue(name, obj);
		}
		else if(obj instanceof java.sql.Date) {
			return new DateValue(name, obj);
		}
		else if(obj instanceof java.sql.Time) {
			return new TimeValue(name, obj);
		}
		else if(obj instanceof java.sql.Timestamp) {
			return new TimeInstantValue(name, obj);
		}
		else if(obj instanceof java.util.Date) {
			return new TimeInstantValue(name, obj);
		}
		else if(!(obj instanceof String) && obj != null) {
			Class cls = obj.getClass();

			// Array and collection elements become children of one sequence node, and every child
			// carries the same name as the sequence.
			if(cls.isArray()) {
				XNode node = new XSequenceNode(name);

				for(int i = 0; i < Array.getLength(obj); i++) {
					node.addChild(createTree(name, Array.get(obj, i), mode,
						helper, values, queue));
				}

				return node;
			}
			else if(Collection.class.isAssignableFrom(cls)) {
				XNode node = new XSequenceNode(name);
				Iterator iter = ((Collection) obj).iterator();

				while(iter.hasNext()) {
					node.addChild(createTree(name, iter.next(), mode,
						helper, values, queue));
				}

				return node;
			}

			XNode node = new XNode(name);

			if(helper != null) {
				// The attribute list for each class is cached in values under "__class__" plus the
				// class name. A null result from the helper is cached as an empty array, so the
				// helper is asked only once per class.
				String key = "__class__" + cls.getName();
				XTypeNode[] attrs = (XTypeNode[]) values.get(key);

				if(attrs == null) {
					attrs = helper.getAttributes(cls);

					if(attrs == null) {
						attrs = new XTypeNode[0];
					}

					values.put(key, attrs);
				}

				for(int i = 0; i < attrs.length; i++) {
					if(isUsed(attrs[i].getName())) {
						Object val = helper.getValue(obj, attrs[i].getName());

						if(val == null) {
							node.addChild(new XValueNode(attrs[i].getName()));
						}
						else {
							Class cls1 = val.getClass();

							// For arrays and non-empty collections, the element type decides
							// whether the value is user-defined; an empty collection is judged by
							// its own class.
							if(cls1.isArray()) {
								cls1 = cls1.getComponentType();
							}
							else if(Collection.class.isAssignableFrom(cls1) && ((Collection) val).size() > 0) {
								cls1 = ((Collection) val).iterator().next().getClass();
							}

							if(isUserDefined(cls1)) {
								queue.add(val);
							}

							// The key is the attribute name plus the value's string form. A later
							// attribute with the same name and the same string form is not added
							// again. The key first holds a placeholder vector, which is replaced
							// by the finished child once recursion returns.
							key = "__value__" + attrs[i].getName() + "__" + val;

							if(values.get(key) == null) {
								Vector v = new Vector();
								v.add(node);
								values.put(key, v);
								XNode child = createTree(
									attrs[i].getName(), val, mode, helper, values, queue);
								node.addChild(child);
								values.put(key, child);
							}
						}
					}
				}
			}

			// mode bit 2: read properties through getter methods
			if((mode & 2) != 0) {
				// getMethods returns public methods only, including inherited ones.
				Method[] methods = cls.getMethods();
				Object[] args = new Object[0];

				for(int i = 0; i < methods.length; i++) {
					String mname = methods[i].getName();
					String pkgname = methods[i].getDeclaringClass().getName();

					// ignore getters of java classes
					if(!((mname.startsWith("get") || mname.startsWith("is")) &&
						!pkgname.startsWith("java.") &&
						!pkgname.startsWith("javax.") &&
						!pkgname.startsWith("weblogic.rmi") &&
						!pkgname.startsWith("weblogic.rjvm") &&
						!mname.endsWith("getPrimaryKey") &&
						!mname.endsWith("getEJBHome") &&
						!mname.endsWith("getHandle") &&
						methods[i].getParameterTypes().length == 0 &&
						!mname.endsWith("get_weblogic_methods") &&
						!mname.endsWith("getEJBContext"))) {
						continue;
					}

					// The getter is invoked before the name is checked against the node set, so
					// even unused getters run.
					Object val = methods[i].invoke(obj, args);
					Object overlap = null;
					name = getPropertyName(mname);

					// skip properties not referred by the node set
					if(!isUsed(name)) {
						continue;
					}

					if(val != null && values.get(val) != null &&
						values.get(val).getClass().equals(val.getClass()))
					{
						overlap = values.get(val);
					}

					if(overlap != null) {
						// A finished node for this value is cloned and renamed to this property. A
						// Vector means the value is still being built higher up the call stack, so
						// this node is registered to receive the child when that build ends.
						if(overlap instanceof XNode) {
							XNode child = (XNode) ((XNode) overlap).clone();
							child.setName(name);
							node.addChild(child);
						}
						else {
							((Vector) overlap).add(node);
						}

						continue;
					}

					// ignore null values and infinite recursion
					if(val == null || queue.contains(val)) {
						continue;
					}

					// val is never null here; the null case was skipped just above.
					Class cls1 = val != null ? val.getClass() : null;

					if(val != null && cls1.isArray()) {
						cls1 = cls1.getComponentType();
					}
					else if(val != null && Collection.class.isAssignableFrom(cls1) &&
						((Collection) val).size() > 0)
					{
						cls1 = ((Collection) val).iterator().next().getClass();
					}

					if(isUserDefined(cls1)) {
						queue.add(val);
					}

					// The placeholder vector collects every parent that meets this value during
					// recursion. Each collected parent then gets the same child instance, and the
					// entry is replaced by the finished node so that later hits clone it instead.
					Vector v = new Vector();
					v.add(node);
					values.put(val, v);
					XNode child = createTree(name, val, mode, helper, values, queue);
					Vector v0 = (Vector) values.get(val);

					for(int j = 0; j < v0.size(); j++) {
						((XNode) v0.get(j)).addChild(child);
					}

					values.put(val, child);
				}
			}

			// mode bit 1: read public fields
			if((mode & 1) != 0) {
				// getFields returns public fields only, including inherited ones.
				Field[] fields = cls.getFields();

				for(int i = 0; i < fields.length; i++) {
					// Static or final fields are never read as properties. When obj equals one of
					// them, the node's value becomes that field's name; an object equal to a
					// constant RED gets the value "RED".
					if(Modifier.isStatic(fields[i].getModifiers()) ||
						Modifier.isFinal(fields[i].getModifiers()))
					{
						if(obj.equals(fields[i].get(obj))) {
							node.setValue(fields[i].getName());
						}

						continue;
					}

					// skip fields not referred by the node set
					if(!isUsed(fields[i].getName())) {
						continue;
					}

					Object val = fields[i].get(obj);
					// Unlike the getter pass, any earlier entry for this value counts as an
					// overlap here, without a class comparison.
					Object overlap = (val != null) ? values.get(val) : null;

					if(overlap != null) {
						if(overlap instanceof XNode) {
							XNode child = (XNode) ((XNode) overlap).clone();
							child.setName(fields[i].getName());
							node.addChild(child);
						}
						else {
							((Vector) overlap).add(node);
						}

						continue;
					}

					if(val == null || queue.contains(val)) {
						continue;
					}

					Class cls1 = val != null ? val.getClass() : null;

					if(val != null && cls1.isArray()) {
						cls1 = cls1.getComponentType();
					}
					else if(val != null && Collection.class.isAssignableFrom(cls1) &&
						((Collection) val).size() > 0)
					{
						cls1 = ((Collection) val).iterator().next().getClass();
					}

					if(isUserDefined(cls1)) {
						queue.add(val);
					}

					Vector v = new Vector();
					v.add(node);
					values.put(val, v);
					XNode child = createTree(
						fields[i].getName(), val, mode, helper, values, queue);
					Vector v0 = (Vector) values.get(val);

					for(int j = 0; j < v0.size(); j++) {
						((XNode) v0.get(j)).addChild(child);
					}

					values.put(val, child);
				}
			}

			return node;
		}
		else {
			return new StringValue(name, obj);
		}
	}

	/**
	 * Returns true for classes in the default package or outside java.lang, java.util, java.math
	 * and java.sql. Returns false for null.
	 */
	private boolean isUserDefined(Class cls) {
		return cls != null && (cls.getPackage() == null ||
			(!cls.getPackage().getName().equals("java.lang") &&
			!cls.getPackage().getName().equals("java.util") &&
			!cls.getPackage().getName().equals("java.math") &&
			!cls.getPackage().getName().equals("java.sql")));
	}

	/**
	 * Parse the object into a xnode sequence tree. The object can be an array
	 * of objects, a collection of objects, an enumeration of objects or an
	 * iterator of objects. Each object in the array will be a root of a tree
	 * in the sequence.
	 */
	public XNode parse(String name, Object object) throws Exception {
		final Enumeration iter = getEnumeration(object);
		final XSequenceNode root = new XSequenceNode(name);
		table = null;
		// Without a selection, the task runs on the calling thread and the sequence root is
		// returned. With a selection, it runs in the background and rows keep arriving after parse
		// returns.
		Thread task = new GroupedThread() {
			@Override
            public void run() {
				try {
					while(iter.hasMoreElements()) {
						Object obj = iter.nextElement();

						// without a data helper, read the object through its getters
						XNode tree = (helper == null) ?
							createTree(name, obj, 2) :
							createTree(name, obj, helper);

						if(xpath != null) {
							tree = xpath.select(tree, params);
						}

						if(xselect != null) {
							tree = xselect.select(tree);

							// The first selected table seeds the composite table with the max row
							// limit, and the caller waiting in parse is woken. Later tables are
							// appended.
							if(table == null) {
								table = new CompositeTableNode(
									(XTableNode) tree, getMaxRows());

								// tell the selection has started
								synchronized(Object2XNode.this) {
									Object2XNode.this.notifyAll();
								}
							}
							else {
								table.addTable((XTableNode) tree);
							}

							((XTableNode) tree).close();
							tree.removeAllChildren();
						}
						else if(tree.getChildCount() > 0) {
							root.addChild(tree);
						}

						// Once the limit is reached, the limit actually applied is recorded and no
						// further objects are read.
						if(table != null && table.isFull()) {
							table.setAppliedMaxRows(table.getMaxRows());
							break;
						}
					}

					if(table != null) {
						table.complete();
					}
				}
				catch(UnsupportedOperationException e) {
					// ignore
				}
				catch(Exception ex) {
					ReportLog.print(ex, ReportLog.ERROR);
				}
				finally {
					// The caller is woken even when the task fails, so it never waits on a thread
					// that produced no table.
					synchronized(Object2XNode.this) {
						Object2XNode.this.notifyAll();
					}
				}
			}
		};

		if(xselect == null) {
			task.run();
			return root;
		}

		task.start();

		synchronized(this) {
			// Waits in 500 ms steps until the first table exists or the task has ended.
			while(table == null && task.isAlive()) {
				try {
					wait(500);
				}
				catch(Exception ex) {
					// ignore
				}
			}
		}

		// When no object yielded a table, an empty selection result is wrapped with a row limit of
		// 1 and completed, so callers always receive a table.
		if(table == null && xselect != null) {
			XTableNode tree = xselect.select(new XSequenceNode());
			table = new CompositeTableNode(tree, 1);
			table.complete();
		}

		return table;
	}

	/**
	 * Get node path used to index the table node.
	 */
	public XNodePath getNodePath() {
		return xpath;
	}

	/**
	 * Set node path used to index the table node.
	 * @param xpath the specified node path.
	 */
	public void setNodePath(XNodePath xpath) {
		this.xpath = xpath;
	}

	/**
	 * Get the selection list.
	 * @return the specified selection list, <tt>null</tt> if not set.
	 */
	public XSelection getSelection() {
		return xselect;
	}

	/**
	 * Set the selection list. The selection information is used to fetch the
	 * table information from the object.
	 * @param xselect the specified selection list.
	 */
	public void setSelection(XSelection xselect) {
		this.xselect = xselect;
	}

	/**
	 * Get the data helper which determine how to interpret the java object.
	 * @return a helper info which determine how to interpret the java object.
	 */
	public DataHelper getDataHelper() {
		return helper;
	}

	/**
	 * Set the data helper which determine how to interpret the java object.
	 * @param helper a helper info which determine how to interpret the java
	 * object.
	 */
	public void setDataHelper(DataHelper helper) {
		this.helper = helper;
	}

	/**
	 * Get the maximum number of rows in the table.
	 * @return the maximum number of rows in the table.
	 */
	public int getMaxRows() {
		return maxrows;
	}

	/**
	 * Set the maximum number of rows in the table.
	 * @param maxrows the maximum number of rows in the table.
	 */
	public void setMaxRows(int maxrows) {
		this.maxrows = maxrows;
	}

	/**
	 * Get variable table, which contains values for query parameter names.
	 */
	public VariableTable getVariableTable() {
		return params;
	}

	/**
	 * Set variable table, which contains values for query parameter names.
	 * @param params property-value pairs.
	 */
	public void setVariableTable(VariableTable params) {
		this.params = params;
	}

	/**
	 * Check if use property name to decapitalize first char.
	 */
	public boolean isDecapitalize() {
		return decapitalize;
	}

	/**
	 * Set use property name to decapitalize first char.
	 */
	public void setDecapitalize(boolean decapitalize) {
		this.decapitalize = decapitalize;
	}

	/**
	 * Set the node set used.
	 * @param sel set the nodes used in the selection.
	 * @param path set the nodes used in the path.
	 */
	public void setNodeSet(XSelection sel, XNodePath path) {
		// Once this is set, isUsed only accepts names in this set; while it is null, every
		// property counts as used.
		nodeset = new HashSet();

		for(int i = 0; i < sel.getColumnCount(); i++) {
			String ref = sel.getColumn(i);
			addNodes(nodeset, ref);
		}

		for(int i = 0; i < path.getPathNodeCount(); i++) {
			PathNode node = path.getPathNode(i);
			Expr expr = (Expr) node.getCondition();
			nodeset.add(node.getName());

			if(expr != null) {
				addNodes(nodeset, expr);
			}
		}
	}

	private static void addNodes(Set set, String ref) {
		// A reference such as "order.customer.name" adds "order", "customer" and "name"
		// separately.
		String[] parts = Tool.splitWithQuote(ref, ".", '\\');

		for(int j = 0; j < parts.length; j++) {
			set.add(parts[j]);
		}
	}

	/**
	 * Walks the whole condition expression tree and collects every name it refers to.
	 */
	private static void addNodes(Set set, Expr expr) {
		if(expr instanceof NameExpr) {
			addNodes(set, ((NameExpr) expr).getName());
		}

		Expr[] exprs = expr.getExpressions();

		if(exprs != null) {
			for(int i=0; i < exprs.length; i++) {
				addNodes(set, exprs[i]);
			}
		}
	}

	/**
	 * Any other object, including null and primitive arrays, becomes a one-element enumeration.
	 */
	private Enumeration getEnumeration(Object object) {
		if(object instanceof Enumeration) {
			return (Enumeration) object;
		}
		else if(object instanceof Iterator) {
			return new IteratorEnumeration((Iterator) object);
		}
		else if(object instanceof Collection) {
			return new IteratorEnumeration(((Collection) object).iterator());
		}
		else if(object instanceof Object[]) {
			return Tool.enumerate((Object[]) object);
		}
		else {
			return Tool.enumerate(new Object[] {object});
		}
	}

	/**
	 * "getFirstName" gives "FirstName", or "firstName" when decapitalize is set. Introspector
	 * leaves names such as "URL" unchanged.
	 */
	private String getPropertyName(String method) {
		if(method.startsWith("get")) {
			method = method.substring(3);
		}
		else if(method.startsWith("is")) {
			method = method.substring(2);
		}

		return decapitalize ? Introspector.decapitalize(method) : method;
	}

	/**
	 * A qualified name such as "a.b" also matches when only "b" is in the set.
	 */
	private boolean isUsed(String prop) {
		if(nodeset != null) {
			if(nodeset.contains(prop)) {
				return true;
			}

			// for a qualified name, also check the last component
			int idx = prop.lastIndexOf('.');

			if(idx >= 0) {
				return nodeset.contains(prop.substring(idx + 1));
			}

			return false;
		}

		return true;
	}

	/**
	 * Get the applied max rows.
	 * @return the applied max rows.
	 */
	public int getAppliedMaxRows() {
		return (table == null) ? 0 : table.getAppliedMaxRows();
	}

	private Set nodeset = null;
	private XNodePath xpath;
	private XSelection xselect;
	private DataHelper helper;
	private int maxrows = 0;
	private boolean decapitalize = false;
	private VariableTable params;
	private CompositeTableNode table;
}
