/*
 * Writes a worksheet text cell whose string is stored at two bytes per character; setContent keeps
 * the record length in step with the string.
 */
package fendato.report.io.excel;

import java.io.DataOutput;
import java.io.IOException;

public class LabelBiffElement8 extends LabelBiffElement
{
	protected LabelBiffElement8( int row, int col, int s, String label )
	{
		super( row, col, s, label );
		setContent( label );
	}

	public void write( DataOutput out )
		throws IOException
	{
		out.writeShort( getType() );
		out.writeShort( getLength() );

		out.writeShort( getRow() );
		out.writeShort( getCol() );
		out.writeShort( getCellXFIdx() );
		out.writeShort( getContent().length() );
		out.writeByte( 0x01 );
		
		byte[] byteValue = toUnicodeBytes(getContent());
		out.write( byteValue, 0, byteValue.length );
	}

	public void setContent( String content )
	{
		this.content = content;
		// Nine fixed bytes (row, column, format index and character count, two bytes each, plus
		// the option byte) and two per character; "Hi" gives 2*2+9 = 13.
		setLength( (getContent().length() * 2) + 8 + 1 );
	}
}
