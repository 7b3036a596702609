package fendato.report.io.excel;

import fendato.report.filter.Formula;
import fendato.report.filter.Formula2;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Writes a cell whose value is a formula over row ranges taken from a FormulaScope; every range
 * uses this cell's own column.
 */
public class FormulaBiffElement extends CellBiffElement
{
	public FormulaBiffElement(int row, int col, int s, Formula f, FormulaScope scope)
	{
		// The length passed here is 0 because getLength() recomputes it from the formula each
		// time.
		super( 0x0406, 0, row, col, s );

		this.formula = f;
		this.scope = scope;
	}

	public void write( DataOutput out )
		throws IOException
	{
		out.writeShort( getType() );
		// The length field excludes the 4 bytes of type and length themselves.
		out.writeShort( getLength() );

		out.writeShort( getRow() );
		out.writeShort( getCol() );
		out.writeShort( getCellXFIdx() );

		writeFormula(out);
	}

	protected void writeFormula(DataOutput out) throws IOException
	{
		out.write( getNum() );
		out.write( getGrbit() );
		out.write( getChn() );
		out.writeShort( getFormulaLength() );

		// Scope rows are stored relative to the scope's original row; this shifts them to this
		// cell's row. Example: original row 10, this row 12, range 2..8 gives rows 4..10.
		int orgRowIdx = getRow() - scope.getOriginalRow();

		// One area reference per scope range, each 9 bytes (PTG_AREA_SIZE).
		for(int i = 0; i < scope.size(); i++)
		{
			if( formula.getName().equals("Correlation") || formula.getName().equals("Covariance") )
				out.writeByte( 0x65 ); // Ptg for the Area field (array class)
			else
				out.writeByte( 0x25 ); // Ptg for the Area field (reference class)

			int[] range = scope.getScope(i); 
			out.writeShort( range[0] + orgRowIdx ); // first row
			out.writeShort( range[1] + orgRowIdx ); // last row
			// Columns are written as single bytes, so only the low 8 bits of the column index
			// survive.
			out.writeByte( getCol() ); // first column
			out.writeByte( 0xC0 ); // reference type flag for first column
			out.writeByte( getCol() ); // last column
			out.writeByte( 0xC0 ); // reference type flag for last column
		}

		if( formula instanceof Formula2)
		{
			if( formula.getName().equals("Correlation") || formula.getName().equals("Covariance") ) {
				out.writeByte( 0x65 );
				int[] range = scope.getScope(0); 
				out.writeShort( range[0] + orgRowIdx ); // first row
				out.writeShort( range[1] + orgRowIdx ); // last row
				out.writeByte( ((Formula2) formula).getSecondaryColumns()[0] + 1 ); // first column
				out.writeByte( 0xC0 ); // reference type flag for first column
				out.writeByte( ((Formula2) formula).getSecondaryColumns()[0] + 1 ); // last column
				out.writeByte( 0xC0 ); // reference type flag for last column

				out.writeByte( 0x21 ); // ptgFunc
				out.writeShort( getFormulaID(formula) );
			}
			else {
				out.writeByte( 0x1E );
				out.writeShort( ((Formula2) formula).getSecondaryColumns()[0] );
				out.writeByte( 0x41 ); // value class
				out.writeShort( getFormulaID(formula) );
			}
		}
		else
		{
			// Ptg for a Function with a variable number of arguments
			out.writeByte( 0x22 );
			// The argument count is one byte, one argument per scope range.
			out.writeByte( (byte)scope.size() );
			out.writeShort( getFormulaID(formula) );
		}
	}

	private byte[] getNum()
	{
		// The number is undefined for a FormulaBiffElement
		byte[] num = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x40 };
		return num;
	}

	private byte[] getGrbit()
	{	
		byte[] grbit = { 0x00, 0x00 };
		return grbit;
	}

	private byte[] getChn()
	{	
		// There is no formula chain here (the field is undefined)
		byte[] chn = { 0x00, 0x00, 0x00, 0x00 };
		return chn;
	}

	/**
	 * Must match the bytes writeFormula emits after the length field. An area is 9 bytes: token,
	 * two row shorts, two column bytes and two flag bytes. A function token with its id is 3, and
	 * a variable-argument function adds the count byte for 4.
	 */
	protected int getFormulaLength()
	{
		int len;

		if( formula instanceof Formula2)
		{
			if( formula.getName().equals("Correlation") || formula.getName().equals("Covariance") )
				len = (2 * PTG_AREA_SIZE) + PTG_FUNC_SIZE;
			else
				len = PTG_AREA_SIZE + (2 * PTG_PARA_SIZE);
		}
		else
		{
			len = (PTG_AREA_SIZE * scope.size()) + PTG_FUNCVAR_SIZE;
		}
		return len;
	}

	protected int getLength()
	{
		// The fixed part is 2+2+2+8+2+4+2 = 22 bytes. Example: a plain formula over two ranges
		// gives 22 + 9*2 + 4 = 44.
		return ROW_SIZE + COL_SIZE + XFIDX_SIZE + NUM_SIZE + GRBIT_SIZE + CHN_SIZE + LENGTH_SIZE + getFormulaLength(); 
	}

	protected int getFormulaID(Formula formula)
	{
		if( formula.getName().equals( "Average" ) )
		{
			return 5;
		} else if( formula.getName().equals( "PopulationVariance" ) )
		{
			return 404;
		} else if( formula.getName().equals( "PopulationStandardDeviation" ) )
		{
			return 403;
		} else if( formula.getName().equals( "Concat" ) )
		{
			return 336; // CONCATENATE
		} else if( formula.getName().equals( "PthPercentile" ) ) 
		{
			return 328; // PERCENTILE
		} else if( formula.getName().equals( "NthSmallest" ) )
		{
			return 326; // SMALL
		} else if( formula.getName().equals( "NthLargest" ) )
		{
			return 325; // LARGE
		} else if( formula.getName().equals( "Mode" ) )
		{
			return 330; // MODE
		} else if( formula.getName().equals( "Covariance" ) )
		{
			return 308;	// COVAR
		} else if( formula.getName().equals( "Correlation" ) )
		{
			return 307; // CORREL
		} else if( formula.getName().equals( "Median" ) )
		{
			return 227; // MEDIAN
		} else if( formula.getName().equals( "Product" ) )
		{
			return 183; // PRODUCT
		} else if( formula.getName().equals( "Variance" ) )
		{
			return 46; // VAR
		} else if( formula.getName().equals( "StandardDeviation" ) )
		{
			return 12; // STDEV
		} else if( formula.getName().equals( "DistinctCount" ) )
		{
			return 169; // COUNTA
		} else if( formula.getName().equals( "Max" ) )
		{
			return 7;
		} else if( formula.getName().equals( "Min" ) )
		{
			return 6;
		} else if( formula.getName().equals( "Sum" ) )
		{
			return 4;
		} else if( formula.getName().equals( "Count" ) )
		{
			// COUNTA counts all value types, not just numbers,
			// which matches our count function.
			return 169;
		}
		// Any name not listed maps to 65535.
		return 65535; 
	}

	final int ROW_SIZE = 2;
	final int COL_SIZE = 2;
	final int XFIDX_SIZE = 2;
	final int NUM_SIZE = 8;
	final int GRBIT_SIZE = 2;
	final int CHN_SIZE = 4;
	final int LENGTH_SIZE = 2;

	final int PTG_FUNC_SIZE = 3;
	final int PTG_FUNCVAR_SIZE = 4;
	final int PTG_AREA_SIZE = 9;
	final int PTG_PARA_SIZE = 3;

	private Formula formula = null;
	private FormulaScope scope;

	private	int type = 0x0000;
}
