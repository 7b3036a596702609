package fendato.report.io.excel;

import java.util.Vector;

/**
 * Holds a summary cell's row, its group level, and a list of source row ranges, each an int pair
 * {first, last}.
 */
public class FormulaScope
{
	/**
	 * Default constructor
	 */
	public FormulaScope() {
	}
	
	/**
	 *   Sets the original row number of the summary cell for this formula scope.
	 *   <pre>
	 *   Example:
	 *   	________firstRow
	 *     |    1
	 *     |    2
	 *   A |    3
	 *     |    4
	 *     |____lastRow
	 * 		       5 <--- summary cell row number
	 */
	public void setOriginalRow(int row) {
		this.row = row;
	}
	
	/**
	 * Returns the original row number of the summary cell for this formula scope.
	 * See setOriginalRow(int) for more information.
	 */
	public int getOriginalRow() {
		return row;
	}
	
	/**
	 * <br>Sets the level of the summary cell.
	 * <pre>
	 * 				 _____________________		<--- Total of 
	 * 				|_____________________|        (Department) col	
	 * 				|    |    		  |		  |    	 
	 * 				|_1__|__2__________|__3__|    <--- level 1
	 * 				|    |    |     |  |     |
	 * 				|__4_|__5_|__6__|__|_7___|    <--- level 2
	 * 				|    |    |__|__|  |     |
	 * 				|__8_|__9_|10|11|12|13_14|    <--- level 3
	 *              
	 *   Example:   10			<--- Total of (Sales) col
	 *   			7			<--- Total of (HR) col
	 *   			1			<--- Total of (IT) col
	 * </pre> 
	 *   
	 * @param l level of the formula scope
	 */
	public void setLevel(int l) {
		this.level = l;
	}
	
	/**
	 * <br>Returns the level of formula scope for this object. 
	 * See setLevel(int) for more information.
	 * 
	 * @return int the level of this formula scope
	 */
	public int getLevel() {
		return level;
	}
	
	/**
	 * <br>Add all the scopes from the formula scope to this object
	 * @param fs a set of scopes
	 */
	public void addScope(FormulaScope fs) {
		// Range arrays are shared with fs, not copied; setScope(index, ...) replaces an entry
		// instead of editing it, so it never changes fs.
		scope.addAll(fs.scope);
	}
	
	/**
	 * <br>Sets the scope for the formula scope
	 */
	public void setScope(int firstRow, int lastRow) {
		int[] tempScope = new int[2];
		tempScope[0] = firstRow;
		tempScope[1] = lastRow;
		scope.addElement(tempScope);
	}
	
	/**
	 * <br>Sets the scope at the specified index
	 */
	public void setScope(int index, int firstRow, int lastRow) {
		int[] tempScope = new int[2];
		tempScope[0] = firstRow;
		tempScope[1] = lastRow;
		// The index must already exist; Vector.setElementAt throws otherwise.
		scope.setElementAt(tempScope, index);
	}
	
	/**
	 * <br>Gets the scope
	 * @param index the index of the scope being retrieved
	 * @return array of integers the first value is the first row under the 
	 * summary cell and the second value is the last row.
	 */
	public int[] getScope(int index) {
		return (int[]) scope.get(index);
	}
	
	public int size() {
		return scope.size();
	}
	
    private Vector scope = new Vector();	
    private int row = 0;
    /**
     * This stays -1 until setLevel is called; grand total and table summary scopes keep it.
     */
    private int level = -1;
}
