/*
 * Turns report style values (fonts, colors, alignment bits, border codes, table layout and chart
 * settings) into string entries of a Hashtable that a page reads, and turns page or request values
 * back into style values. Most setters write "checked" or "selected" for the matching option, or
 * the value itself, under fixed key names; toStyleFont and the two getParam methods go the other
 * way. The methods keep no state of their own, so the table passed in is the only shared state.
 * Calls that write the same key leave whichever ran last: setFont and setXAxis both write
 * xAxisFont, and setAlignment and setPadding both write top and bottom.
 */
package fendato.sree.composer;

import fendato.report.Common;
import fendato.report.StyleConstants;
import fendato.report.StyleFont;
import fendato.sree.web.ServiceRequest;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Insets;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.Hashtable;
import java.util.Vector;

/**
 * ComposerUtil, provides helpers that fill page parameter tables
 * from report properties and read them back from requests.
 **/

public class ComposerUtil implements StyleConstants{
    
    // see whether set show or hide
    public static void setDisplay(boolean value, Hashtable params){
	// Both radio keys are written every time, one of them empty, so only one option ends up
	// checked whatever the table held before.
	if ( value ) {
	    params.put("showChecked", "checked" );
	    params.put("hideChecked", "");
	    params.put("display", "show");
	} else {
	    params.put("showChecked", "");
	    params.put("hideChecked", "checked" );
	    params.put("display", "hide");
	}
    }

    /**
     * When true only justifyCheck is written; when false justifyCheck is cleared and a plain
     * "checked" key is also set empty.
     */
    public static void setJustify( boolean isJustify, Hashtable params ) {
	if ( isJustify ) {
	    params.put("justifyCheck", "checked");
	} else {
	    params.put("checked", "");
	    params.put("justifyCheck", "" );
	}
    }
    /**
     * Only codes 2 and 1 are handled: 2 checks the rounded box, 1 clears it, and any other shape
     * leaves roundedCheck as the table had it.
     */
    public static void setShape( int shape, Hashtable params ) {
	if ( shape == 2 ) {
	    params.put("roundedCheck", "checked");
	} else if ( shape == 1 ){
	    params.put("roundedCheck", "" );
	}
    }
    /**
     * Builds a style bit set from the form strings: the style word gives bits 1 and 2, and each
     * line or checkbox adds a bit that setFont reads back. Example: "Bold-Italic" with an
     * underline chosen and shadow checked gives 1|2|0x10|0x100 = 0x113. All ten strings must be
     * non-null, since each is compared with equals.
     */
    public static StyleFont toStyleFont( String fontName, String fontSize, String fontStyle, String underline, String strikeline, String indentcase, String allcase, 
				   String subscripts, String supscripts, String shadow ) {
	int style = 0, size = 0, underlinestyle = 0, strikelinestyle = 0;
	// "PLAIN" adds nothing, so a plain font keeps style 0 unless other flags are set below.
	if(fontStyle.equals("PLAIN"))	{
	    style |= 0;
	}
	if (fontStyle.equals( "Bold")){  
	    style |= 1;
	}
	if (fontStyle.equals( "Italic")) {
	    style |= 2;
	}
	if (fontStyle.equals( "Bold-Italic")) {
	    style |= ( 1 | 2 );
	}
	// An empty size leaves size at 0; non-numeric text makes Integer.parseInt throw
	// NumberFormatException.
	if (fontSize.length() > 0){
	    size = Integer.parseInt( fontSize );
	}
	// "NO_BORDER" means no line; any other text sets the flag bit and is converted to a line style
	// kept apart from the style bits.
	if (!underline.equals("NO_BORDER")){
	    style  |=  0x10;
	    underlinestyle = Tool.getStyleConstantsFromString(underline);
	}
	if (!strikeline.equals("NO_BORDER")){
	    style  |= 0x20;
	    strikelinestyle = Tool.getStyleConstantsFromString(strikeline);
	}
	if (indentcase.equals("checked")){
	    style  |= 0x200;
	}
	if (allcase.equals("checked")){
	    style  |= 0x400;
	}
	if (subscripts.equals("checked")){
	    style  |= 0x80;
	}
	if (supscripts.equals("checked")){
	    style  |= 0x40;
	}
	if (shadow.equals("checked")){
	    style  |= 0x100;
	}
	return new StyleFont( fontName, style, size, underlinestyle, strikelinestyle );
    }

    /**
     * Writes each font attribute under its own key and also joins them with dashes into one
     * summary string. Example: a 10-point bold font named "Serif" with no other flags gives
     * "Serif-10-Bold", and a superscript bit would add "-SUPERSCRIPT". The keys superscript,
     * subscript, shadow, smallcaps and allcaps are only set when their bit is on and are never
     * cleared here.
     */
    public static void setFont( StyleFont font, Hashtable params ) {
	String temp = font.toString(), 
	    fn = "", 
	    fs = "";
	String f = font.getFontName();
	// Only the part before the first dot is kept, so "Serif.bold" becomes "Serif"; a null name
	// stays null, and the put below then throws, since Hashtable rejects null values.
	if(f != null && (f.indexOf(".") >= 0)) {
	    int index = f.indexOf(".");
	    f = f.substring(0,index);
	}
	fn = f;
	String styleStr = "";
	StringBuffer sbf = new StringBuffer();
	params.put("fontName", fn );
	sbf.append(fn);
	int fsi = font.getSize();
	params.put("fontSize", Integer.toString( fsi ));
	sbf.append("-"+Integer.toString( fsi ));
	// If none of the four style checks match, fontStyle is not written at all.
	if ( font.isPlain() ) {
	    params.put("fontStyle", "Plain" );
	    styleStr += "-Plain";
	}
	if ( font.isBold() && ! font.isItalic()) {  
	    params.put("fontStyle", "Bold" );
	    styleStr += "-Bold";
	}
	if ( font.isItalic() && ! font.isBold()) {
	    params.put("fontStyle", "Italic" );
	    styleStr += "-Italic";
	}
	// This check covers bold italic fonts, which the Bold and Italic branches above skip.
	if ( font.isItalic() && font.isBold()) {
	    params.put("fontStyle", "Bold-Italic" );
	    styleStr += "-Bold-Italic";
	}
	sbf.append(styleStr);
	String lineStr = "";
	// Underline and strikeline keys are always written, with "NO_BORDER" when the flag bit is off,
	// the same text toStyleFont treats as no line.
	if ((font.getStyle() & 0x10) != 0 ){
	    String underline = Tool.getLineStyleName(font.getUnderlineStyle());
	    params.put("underline", underline);
	    lineStr = "-"+underline;
	} else {
	    params.put("underline", "NO_BORDER" );
	}
	sbf.append(lineStr);
	String strikelineStr = "";
	if ( (font.getStyle() & 0x20 ) != 0 ){
	    String strikeline = Tool.getLineStyleName(font.getStrikelineStyle());
	    params.put("strikelineStyle", strikeline);
	    strikelineStr = "-"+strikeline;
	} else {
	    params.put("strikelineStyle", "NO_BORDER" );
	}
	sbf.append(strikelineStr);
	String typeStr = "";
	if ((font.getStyle() & 0x40) !=0){
	    params.put("superscript", "checked" );
	    typeStr += "-SUPERSCRIPT";
	}
	if ((font.getStyle() & 0x80) !=0){
	    params.put("subscript", "checked" );
	    typeStr += "-SUBSCRIPT";
	}
	if ((font.getStyle() & 0x100) !=0){
	    params.put("shadow", "checked" );
	    typeStr += "-SHADOW";
	}
	if ((font.getStyle() & 0x200) !=0){
	    params.put("smallcaps", "checked" );
	    typeStr += "-SMALLCAPS";
	}
	if ((font.getStyle() & 0x400) !=0){
	    params.put("allcaps", "checked" );
	    typeStr += "-ALLCAPS";
	}
	sbf.append(typeStr);
	// The same summary goes to textFont and xAxisFont; a later setXAxis call replaces xAxisFont.
	params.put("textFont", sbf.toString());
	params.put("xAxisFont", sbf.toString());
    }

    /**
     * A null color leaves both of its keys untouched; each color is stored under two key names
     * with the same HTML string.
     */
    public static void setGround(Color fore, Color bg,Hashtable params){
	if ( fore != null ){
	    params.put("foreColor",Tool.colorToHTMLString( fore ));
	    params.put("foreground",Tool.colorToHTMLString( fore ));
	}
	if ( bg != null ){
	    params.put("backColor",Tool.colorToHTMLString( bg ));
	    params.put("background",Tool.colorToHTMLString( bg ));
	}
    }
    public static void setAlignment(int alignment, Hashtable params){
	// 0x87 keeps bits 1, 2, 4 and 128, and only exactly 1, 2 or 4 match a case, so a value with
	// bit 128 or two of these bits set writes no horizontal keys. Example: alignment 0x12 (18)
	// gives 2 here, so center is selected, and 16 below, so vcenter is selected.
	int alig = ( alignment & 0x87 );
	switch ( alig ) {
	case 1:
	    params.put("left", "selected" );
	    params.put("center", "" );
	    params.put("right", "" );
	    break;
	case 2:
	    params.put("left", "" );
	    params.put("center", "selected" );
	    params.put("right", "" );
	    break;
	case 4:
	    params.put("left", "" );
	    params.put("center", "" );
	    params.put("right", "selected" );
	    break;
	}
	// 0x78 keeps only the bits 8, 16, 32 and 64, so any other bits of alignment have no effect on the
	// vertical keys.
	int vali = ( alignment & 0x78 );
	switch ( vali ) {
	case 8:
	    params.put("baseline", "" );
	    params.put("top", "selected" );
	    params.put("vcenter", "" );
	    params.put("bottom", "" );
	    break;
	case 16:
	    params.put("baseline", "" );
	    params.put("top", "" );
	    params.put("vcenter", "selected" );
	    params.put("bottom", "" );
	    break;
	case 32:
	    params.put("baseline", "" );
	    params.put("top", "" );
	    params.put("vcenter", "" );
	    params.put("bottom", "selected" );
	    break;
	case 64:
	    params.put("baseline", "selected" );
	    params.put("top", "" );
	    params.put("vcenter", "" );
	    params.put("bottom", "" );
	    break;
	}
    }

    /**
     * Same decoding as setAlignment, written under t-prefixed keys so both results can sit in one
     * table.
     */
    public static void setTextAlignment(int alignment, Hashtable params){
	int alig = ( alignment & 0x87 );
	switch ( alig ) {
	case 1:
	    params.put("tLeft", "selected" );
	    params.put("tCenter", "" );
	    params.put("tRight", "" );
	    break;
	case 2:
	    params.put("tLeft", "" );
	    params.put("tCenter", "selected" );
	    params.put("tRight", "" );
	    break;
	case 4:
	    params.put("tLeft", "" );
	    params.put("tCenter", "" );
	    params.put("tRight", "selected" );
	    break;
	}
	int vali = ( alignment & 0x78 );
	switch ( vali ) {
	case 8:
	    params.put("tBaseline", "" );
	    params.put("tTop", "selected" );
	    params.put("tVcenter", "" );
	    params.put("tBottom", "" );
	    break;
	case 16:
	    params.put("tBaseline", "" );
	    params.put("tTop", "" );
	    params.put("tVcenter", "selected" );
	    params.put("tBottom", "" );
	    break;
	case 32:
	    params.put("tBaseline", "" );
	    params.put("tTop", "" );
	    params.put("tVcenter", "" );
	    params.put("tBottom", "selected" );
	    break;
	case 64:
	    params.put("tBaseline", "selected" );
	    params.put("tTop", "" );
	    params.put("tVcenter", "" );
	    params.put("tBottom", "" );
	    break;
	}
    }

    /**
     * Each side of the Insets holds a line style code, not a size, and is matched against the same
     * fixed codes. Only the matching key of that side is set to "selected"; the side's other keys
     * are not cleared, and a code outside the list writes nothing for that side.
     */
    public static void setBorders(Insets border, Hashtable params){
	int top = border.top, right = border.right, 
	    bottom = border.bottom, left = border.left;
	switch ( bottom ) {
	case 	0      : params.put("bNone","selected"); 	break; 
	case	4097   : params.put("bThinLine","selected");	break;
	case	4098   : params.put("bMediumLine","selected");	break;
	case	4099   : params.put("bThickLine","selected");	break;
	case	4113   : params.put("bDotLine","selected");	break;
	case	4145   : params.put("bDashLine","selected");	break;
	case	4193   : params.put("bMediumDashLine","selected");	break;
	case	4241   : params.put("bLargeDashLine","selected");	break;
	case	8195   : params.put("bDoubleLine","selected");	break;
	case	24578  : params.put("bRaised3DLine","selected");	break;
	case	24579  : params.put("bRaisedDoubleLine","selected");	break;
	case	40962  : params.put("bLowered3DLine","selected");	break;
	case	40963  : params.put("bLoweredDoubleLine","selected"); break;
	case	266240 : params.put("bUltraThinLine","selected"); break;
	case	528384 : params.put("bVeryThinLine","selected"); break;
	}
	switch ( right ) {
	case 	0      : params.put("rNone","selected"); 	break; 
	case	4097   : params.put("rThinLine","selected");	break;
	case	4098   : params.put("rMediumLine","selected");	break;
	case	4099   : params.put("rThickLine","selected");	break;
	case	4113   : params.put("rDotLine","selected");	break;
	case	4145   : params.put("rDashLine","selected");	break;
	case	4193   : params.put("rMediumDashLine","selected");	break;
	case	4241   : params.put("rLargeDashLine","selected");	break;
	case	8195   : params.put("rDoubleLine","selected");	break;
	case	24578  : params.put("rRaised3DLine","selected");	break;
	case	24579  : params.put("rRaisedDoubleLine","selected");	break;
	case	40962  : params.put("rLowered3DLine","selected");	break;
	case	40963  : params.put("rLoweredDoubleLine","selected"); break;
	case	266240 : params.put("rUltraThinLine","selected"); break;
	case	528384 : params.put("rVeryThinLine","selected"); break;
	}
	switch ( top ) {
	case 	0      : params.put("tNone","selected"); 	break; 
	case	4097   : params.put("tThinLine","selected");	break;
	case	4098   : params.put("tMediumLine","selected");	break;
	case	4099   : params.put("tThickLine","selected");	break;
	case	4113   : params.put("tDotLine","selected");	break;
	case	4145   : params.put("tDashLine","selected");	break;
	case	4193   : params.put("tMediumDashLine","selected");	break;
	case	4241   : params.put("tLargeDashLine","selected");	break;
	case	8195   : params.put("tDoubleLine","selected");	break;
	case	24578  : params.put("tRaised3DLine","selected");	break;
	case	24579  : params.put("tRaisedDoubleLine","selected");	break;
	case	40962  : params.put("tLowered3DLine","selected");	break;
	case	40963  : params.put("tLoweredDoubleLine","selected"); break;
	case	266240 : params.put("tUltraThinLine","selected"); break;
	case	528384 : params.put("tVeryThinLine","selected"); break;
	}
	switch ( left ) {
	case 	0      : params.put("lNone","selected"); 	break; 
	case	4097   : params.put("lThinLine","selected");	break;
	case	4098   : params.put("lMediumLine","selected");	break;
	case	4099   : params.put("lThickLine","selected");	break;
	case	4113   : params.put("lDotLine","selected");	break;
	case	4145   : params.put("lDashLine","selected");	break;
	case	4193   : params.put("lMediumDashLine","selected");	break;
	case	4241   : params.put("lLargeDashLine","selected");	break;
	case	8195   : params.put("lDoubleLine","selected");	break;
	case	24578  : params.put("lRaised3DLine","selected");	break;
	case	24579  : params.put("lRaisedDoubleLine","selected");	break;
	case	40962  : params.put("lLowered3DLine","selected");	break;
	case	40963  : params.put("lLoweredDoubleLine","selected"); break;
	case	266240 : params.put("lUltraThinLine","selected"); break;
	case	528384 : params.put("lVeryThinLine","selected"); break;
	}
    }
			    
    /**
     * Only a true value writes; false leaves togetherChecked as the table had it.
     */
    public static void setKeepWithNext( boolean pair, Hashtable params ) {
	if ( pair ) {
	    params.put("togetherChecked", "checked");
	}
    }

    /**
     * Each code from 0 to 4 checks its own radio key and names the layout in tableLayout; any
     * other code writes nothing.
     */
    public static void setLayout(int method, Hashtable params ) {
	switch(method) {
	case 0:
	    params.put("fitContents", "checked");
	    params.put("tableLayout", "TABLE_FIT_CONTENT");
	    break;
	case 1:
	    params.put("fPageWidth", "checked");
	    params.put("tableLayout", "TABLE_FIT_PAGE");
	    break;
	case 2:
	    params.put("equalWidthCol", "checked");
	    params.put("tableLayout", "TABLE_EQUAL_WIDTH");
	    break;
	case 3:
	    params.put("fitContentsSection", "checked");
	    params.put("tableLayout", "TABLE_FIT_CONTENT_1PP");
	    break;
	case 4:
	    params.put("fitContentsPage", "checked");
	    params.put("tableLayout", "TABLE_FIT_CONTENT_PAGE");
	    break;
	}
    }

    /**
     * Only codes 0, 1, 4, 8 and 32 map to a key, and just that key is written; other codes leave
     * the table unchanged.
     */
    public static void setChartLegendposition(int position,Hashtable params){
	switch ( position ) {
	case 0:
	    params.put("pNone", "selected" );
	    break;
	case 1:
	    params.put("pLeft", "selected" );
	    break;
	case 4:
	    params.put("pRight", "selected" );
	    break;
	case 8:
	    params.put("pTop", "selected" );
	    break;
	case 32:
	    params.put("pBottom", "selected" );
	    break;
	}
    }

    /**
     * show takes precedence over percentage: with both true, only the value box is checked. The
     * two enable keys are "false" whenever either box is checked and "true" only when neither is.
     */
    public static void setChartShowValues(boolean percentage, boolean show, Hashtable params) {
	if(show) {
	    params.put("isShowValue", "checked" );
	    params.put("isShowPercentage", "" );
	    params.put("ifEnable", "false");
	    params.put("editEnable", "false");
	}else if(percentage){
	    params.put("isShowPercentage", "checked" );
	    params.put("isShowValue", "" );
	    params.put("ifEnable", "false");
	    params.put("editEnable", "false" );
	} else {
	    params.put("isShowValue", "" );
	    params.put("isShowPercentage", "" );
	    params.put("ifEnable", "true");
	    params.put("editEnable", "true");
	}
	
    }
    /**
     * The strings are stored as given; a null argument makes Hashtable.put throw
     * NullPointerException.
     */
    public static void setChartYtitleLabel(String title, String rotation, String format, String lrotation, Hashtable params) {
	params.put("title", title);
	params.put("rotation", rotation);
	params.put("labelFormat", format);
	params.put("labelRotation", lrotation);
    }
    /**
     * Bounds and steps stay text here, so no parsing or range check happens in this method.
     */
    public static void setChartYTicks(String min, String max, String increment, String minorincrement, Hashtable params){
	params.put("minimum", min);
	params.put("maximum", max);
	params.put("increment", increment);
	params.put("minorIncrement", minorincrement);
    }
    /**
     * Both branches write the key, so the result never depends on what the table held before.
     */
    public static void setYLogarithmicScale(boolean isLogarithmic, Hashtable params){
	if ( isLogarithmic ) {
	    params.put("tLogarithmicScale", "checked");
	} else{
	    params.put("tLogarithmicScale", "" );
	}
    } 
    /**
     * A non-null format must be a DecimalFormat or the cast throws ClassCastException; a null
     * format stores an empty string.
     */
    public static void setChartValueFormat(Format format, Hashtable params){
	String pattern = "";
	StringBuffer sbf = new StringBuffer();
	if ( format != null ){
	    pattern = "" + ((DecimalFormat)format).toPattern() ;
	    int position;
	    if ((position = pattern.indexOf("\u00a1\u00e8"))>= 0){
		sbf = new StringBuffer(pattern);
		// Only the single character at the found position is replaced by the text "&curren"; the
		// character after it stays, and the rest of the pattern is kept as toPattern returned it.
		sbf.replace(position, position + 1, "&curren");
	    } else{	
		sbf = new StringBuffer(pattern);
	    }	
	}
	params.put("chartValueFormat", sbf.toString() ); 
    } 
    
    /**
     * xAxisFont here overwrites the summary setFont stores under the same key, so call order
     * decides which one survives.
     */
    public static void setXAxis(String title, String font, String rotation, Hashtable params) {
	params.put("xAxisTitle", title);
	params.put("xAxisFont", font);
	params.put("xAxisRotation", rotation);
    }
    /**
     * Code 0 writes the bare key "default" without the htmlTitle prefix; every other listed code
     * prefixes its key with htmlTitle, so several charts can share one table. Unlisted codes write
     * nothing.
     */
    public static void setChartStyle( int style, String htmlTitle, Hashtable params) {
	switch ( style ) {
	case 0:
	    params.put("default", "selected" );
	    break;
	case 1: 
	    params.put(htmlTitle+"chartBar", "selected" );
	    break;
	case 3:
	    params.put(htmlTitle+"chartStackedBar", "selected" );
	    break;
	case 5:
	    params.put(htmlTitle+"chart3dBar", "selected" );
	    break;
	case 7:
	    params.put(htmlTitle+"chartStacked3dBar", "selected" );
	    break;
	case 9:
	    params.put(htmlTitle+"chart3dBar3d", "selected" );
	    break;    
	case 12: 
	    params.put(htmlTitle+"chartArea", "selected" );
	    break;    
	case 14: 
	    params.put(htmlTitle+"chartStackArea", "selected" );
	    break;  
	case 6:   
	    params.put(htmlTitle+"chartPie", "selected" );
	    break;
	case 8:
	    params.put(htmlTitle+"chart3dPie", "selected" );
	    break;
	case 5122:
	    params.put(htmlTitle+"chartLine", "selected" );
	    break;
	case 20:    
	    params.put(htmlTitle+"chartCandle", "selected" );
	    break;
	case 5124:    
	    params.put(htmlTitle+"chartPoint", "selected" );
	    break;
	case 5141:    
	    params.put(htmlTitle+"chartCurve", "selected" );
	    break;
	case 257: 
	    params.put(htmlTitle+"chartInvertedBar", "selected" );
	    break;
	case 259:
	    params.put(htmlTitle+"chartInvertedStackBar", "selected" );
	    break;
	case 5378: 
	    params.put(htmlTitle+"chartInvertedLine", "selected" );
	    break;
	case 5380: 
	    params.put(htmlTitle+"chartinvertedPoint", "selected" );
	    break; 
	case 5634: 
	    params.put(htmlTitle+"chartXYLine", "selected" );
	    break; 
	case 5636: 
	    params.put(htmlTitle+"chartScattered", "selected" );
	    break;
	case 1041: 
	    params.put(htmlTitle+"chartRadar", "selected" );
	    break;
	case 18: 
	    params.put(htmlTitle+"chartFilledRadar", "selected" );
	    break;
	case 528: 
	    params.put(htmlTitle+"chartBubble", "selected" );
	    break;
	}
    }
    
    /**
     * The key is "color" followed by fName, so fName "Title" gives "colorTitle".
     */
    public static void setStyleColor(String color, String fName, Hashtable p) {
	p.put("color"+fName, color );
    }
    
    /**
     * The numbers are stored as text under top, left, right and bottom, the same keys setAlignment
     * fills with "selected" or empty, so in a shared table the later call wins.
     */
    public static void setPadding(Insets in, Hashtable params){
	params.put("top", Integer.toString(in.top));
	params.put("left", Integer.toString(in.left));
	params.put("right", Integer.toString(in.right));
	params.put("bottom", Integer.toString(in.bottom));
    }
    /**
     * Only false writes, marking all four border controls disabled; true leaves them as they were.
     */
    public static void setBordersEnabled(boolean chart,Hashtable params){
	if ( !chart ) {
	    params.put("topAble", "disabled");
	    params.put("rightAble", "disabled");
	    params.put("bottomAble", "disabled");
	    params.put("leftAble", "disabled"); 	
	}
    }

    public static void setStyle(String styleName, Hashtable params) {
	params.put("tableStyle", styleName);
    }
    
    /**
     * Reads parameters cellName0 up to cellName followed by colNum-1 and appends one element per
     * column, so vec grows by colNum. The text "null" adds a null element; any other text becomes
     * a style constant. Each parameter must be present, since equals is called on it.
     */
    public static void getParamFromPage(Vector vec, int colNum, 
					ServiceRequest req, 
					String cellName) {
	String param = "";
	int fvalue;
	for(int i = 0; i < colNum; i++){
	    param = req.getParameter(cellName + i);
	    if (!param.equals("null") ) {
		fvalue = Tool.getStyleConstantsFromString(param);
		vec.addElement(new Integer(fvalue));
	    } else {
		vec.addElement(null);
	    }
	}
    }

    /**
     * Inserts at index i instead of appending, so elements already in vec from position i onward
     * move back; with an empty vec the result is one element per column, in order.
     */
    public static void getArrangeParamFromPage(Vector vec, int colNum, 
					       ServiceRequest req, 
					       String cellName1,
					       String cellName2) {
	String param1 = "";
	String param2 = "";
	int fvalue = 0;
	int fvalue1;
	int fvalue2;
	for(int i = 0; i < colNum; i++){
	    param1 = req.getParameter(cellName1 + i);
	    param2 = req.getParameter(cellName2 + i);
	    // The text "null" counts as 0, so the OR below keeps the other code unchanged. Example:
	    // the first parameter giving code c and the second being "null" gives c|0 = c; both "null"
	    // gives a null element.
	    fvalue1 = param1.equals("null") ? 0 : Tool.getStyleConstantsFromString(param1);
	    fvalue2 = param2.equals("null") ? 0 : Tool.getStyleConstantsFromString(param2);
	    if (param1.equals("null") && param2.equals("null")) {
		vec.insertElementAt(null, i);
		continue;
	    } 
	    fvalue = fvalue1 | fvalue2;
	    vec.insertElementAt( new Integer(fvalue), i);
	}
    }

    /**
     * Builds a script that defines fontList with one entry per font name from Common.getAllFonts,
     * and stores the font count as an Integer under fontCount.
     */
    public static String getFontScript(Hashtable parameters){	
	String js = "<script language=\"javascript\">\n";
	String[] allfonts = Common.getAllFonts();
	parameters.put("fontCount", new Integer(allfonts.length));
	int num = 0;
	js+= "var fontList=new Array(" + allfonts.length +");\n";
	for(int i=0; i < allfonts.length; i++ ) {
	    js+= "fontList["  + i +"]='" + allfonts[i] + "';";
	    // The counter breaks the output line after the fifth entry, then after every fourth: num
	    // reaches 4 at index 3, so the break comes after index 4, then after indexes 8, 12 and so
	    // on.
	    if (num  >= 4) {
		js += "\n"; 
		num = 0;
	    }
	    num ++;
	} 
	
	js += "\n</script>";
	return js;
    }
}
