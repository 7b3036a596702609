/*
 * Groups child elements so they are written back to back in insertion order, with no header of its
 * own.
 */
package fendato.report.io.excel;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

public class MultiBiffElement extends AbstractBiffElement
{
	public MultiBiffElement( int type )
	{
		super( type, 0 );
		this.elements = new Vector();
	}

	public void write( DataOutput out )
		throws IOException
	{
		for (int i = 0; i < elements.size(); i++)
		{
			BiffElement elem = (BiffElement)elements.elementAt( i );
			elem.write( out );
		}
	}

	public int getCount()
	{
		// Returns one more than the number of child elements held.
		return elements.size() + 1;
	}

	public void addElement( BiffElement elem )
	{
		elements.addElement(elem);
		// The length is kept as the running sum of the children's binary lengths, so
		// getBinaryLength reports the full written size.
		setLength( getLength() + elem.getBinaryLength() );
	}

	public int getBinaryLength()
	{
		return getLength();
	}

	protected Vector getElements()
	{
		return this.elements; 
	}
	
	private Vector elements = null;
}
