package fendato.sree.store;

import fendato.util.Catalog;

import java.io.PrintWriter;

/**
 * Class of Disabled Archive Rule.
 *
 */
public class DisableArchiveRule extends ArchiveRule {
	/**
	 * A disabled rule does nothing, whatever archive or report name it is given.
	 */
	public void process(ReportArchive ar, String name) {
	}
	
	/**
	 * Write Disable Archive Rule into a Writer.
	 * 
	 * @param output The Writer to store the comment.
	 */

    public void writeXML(PrintWriter output) {
    	// Written as an empty element whose type attribute is "disabled".
    	output.println("<" + "ArchiveRule" + " type=\"disabled\"" + "/>");
    }
    
    public String getArchiveRuleString() {
    	return Catalog.getString("Disabled");
     }

}
