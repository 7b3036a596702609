/*
 * Writes one record for a run of blank cells in a row, from col through last, all using the same
 * format index.
 */
package fendato.report.io.excel;

import java.io.DataOutput;
import java.io.IOException;

public class MulBlankBiffElement extends BlankBiffElement
{
	public MulBlankBiffElement(int row, int col, int last, int s)
	{
		super( row, col, s );
		setType( 0x00be );
		// Row, first and last column take 6 bytes, plus two per cell; columns 2 to 5 give 6+4*2 =
		// 14.
		setLength( 6 + ( (last-col+1) * 2 ));
		setColLast( last );
	}

	public void write(DataOutput out) throws IOException
	{
		out.writeShort( getType() );
		out.writeShort( getLength() );

		out.writeShort( getRow() );
		out.writeShort( getCol() );

		for( int i=0; i<getColLast()-getCol()+1; i++ )
		{
			out.writeShort( getCellXFIdx() );
		}
		out.writeShort( getColLast() );
	}
	
	private int getColLast()
	{
		return colLast;
	}
	
	private void setColLast( int last )
	{
		colLast = last;
	}
	
	private int colLast;
}
