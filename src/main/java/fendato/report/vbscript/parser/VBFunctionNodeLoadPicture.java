/*
 * Translates LoadPicture into a getImage call whose only argument is the first child's JavaScript
 * text; any further children are not read.
 */
package fendato.report.vbscript.parser;

/**
 * Translate LoadPicture
 *
 */
public class VBFunctionNodeLoadPicture extends VBFunctionNode {
    public VBFunctionNodeLoadPicture() {
	super(114, "LoadPicture");
    }

    public String convertToJS() {
	String result = "";
	String tmpHold = "";

	// Convert from LoadPicture( pathname ) to
	// getImage( path/file_name )

	tmpHold=((VBASTNode) children.elementAt(0)).convertToJS();

	result = "getImage(";
	result += tmpHold;
	result += ")";
        return result;
    }

}
