/*
 * Writes a byte block as one or more records of at most CONTINUELENGTH content bytes, each headed
 * by the type, a length and a count field.
 */
package fendato.report.io.excel;

import java.io.DataOutput;
import java.io.IOException;

public class MergeBiffElement extends BaseBiffElement
{
	public MergeBiffElement( int type, byte[] content)
	{
		super( type, content.length );
		setContent( content );
	}

	public void write(DataOutput out) throws IOException
	{
		byte[] cont = getContent(); 

		if(cont.length < CONTINUELENGTH) 
		{
			out.writeShort( getType() );
			out.writeShort( cont.length+2 );
			// The record length counts this two-byte count field as well, which is why the content
			// length plus 2 is written above.
			out.writeShort( (short) (getLength()/8) );

			out.write(cont);
		}
		else
		{
			int pos = 0, len = 0;
			for( int i=1; i<=cont.length; i++ )
			{
				// A chunk ends at each multiple of CONTINUELENGTH or at the last byte; 20000 bytes
				// split as 8192, 8192 and 3616.
				if( i%CONTINUELENGTH == 0 || i==cont.length)
				{
					len = i-pos;
					out.writeShort( getType() );
					out.writeShort( len+2 );
					out.writeShort( (short)(len/8) );
					out.write( cont, pos, len);
					pos = i;
				}
			}
		}
	}

	public int getBinaryLength()
	{
		// Adds six header bytes per chunk; 20000 bytes give (19999/8192+1) = 3 chunks, so 18 extra
		// bytes.
		return (getLength() + (((getContent().length-1)/CONTINUELENGTH+1)*6));
	}

	private static int CONTINUELENGTH = 8192;
}
