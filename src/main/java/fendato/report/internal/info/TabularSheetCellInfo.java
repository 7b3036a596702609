package fendato.report.internal.info;

import fendato.report.ReportLog;
import fendato.report.internal.Cacheable;
import fendato.util.FastVector;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class represents a  Sheet elements.
 */
public class TabularSheetCellInfo implements Serializable, Cacheable,XMLSerializable {
	public TabularSheetCellInfo() {}
	
	/**
     * Make a copy of this object.
     */
    public Object clone() {
        try {
        	TabularSheetCellInfo ts=(TabularSheetCellInfo)super.clone();
        	
        	ts.setElements((Vector) elements.clone());
        	ts.setBackground(background);
        	ts.setBgsize(bgsize);
        	ts.setBglayout(bglayout);
        	ts.setBorders(borders);
        	ts.setBorderColor(borderColor);
        	ts.setSpan(span);
        	ts.setRepeat(repeat);
        	ts.setFitPage(fitPage);
            return ts;
        }
        catch(Exception ex) {
            ReportLog.print(ex, ReportLog.ERROR);
            return this;
        }
    }
    
    /*
     * Get the vector that holds the elements in this cell.
     * @return vector of Strings
     */
    public Vector getElements(){
    	return this.elements;
    }
    
    /*
     * Set the vector that holds all the elements in this cell.
     * @param elems -Vector in 'elements'
     */
    public void setElements(Vector elems){
    	//validate
    	if(elems != null){
    		this.elements = elems;
    	}
    }
    
    /*
     * Get the Dimension that holds the size of the Background.
     * @return Dimension of the Background.
     */
    public Dimension getBackground(){
    	return this.background;
    }
    
    /*
     * Set the size of the Background
     * @param bkgnd - Dimension of the background
     */
    public void setBackground(Dimension bkgnd){
    	this.background = bkgnd;
    }
    
    /*
     * Get the Dimension that holds the background size of the cell.
     * @return Dimension of the backgroung size of the Cell.
     */
    public Dimension getBgsize(){
    	return this.bgsize;
    }
    
    /*
     * Set the Dimension that holds the background size of the cell.
     * @param bgsize -dimension of the cell.
     */
    public void setBgsize(Dimension bgsize){
    	this.bgsize = bgsize;
    }
    
   /*
    * Get the integer that holds the background layout of the cell.
    * @return background layout.
    */
    public int getBglayout(){
    	return this.bglayout;
    }
    
    /*
     * Set the integer that holds the background layout of the cell
     * @param int layout - background layout.
     */
    public void setBglayout(int layout){
    	this.bglayout = layout;
    }
    
    /*
     * Get a descriptor of the thikness of the Borders of the cell
     * @return insets - indirectly represents border thikness.
     */
    public Insets getBorders(){
    	return this.borders;
    }
    
    /*
     * Set the value that represents borders thikness
     * @param insets - represents margin
     */
    public void setBorders(Insets insets){
    	this.borders = insets;
    }
    
    /*
     * Get the border color of this cell.
     * @return color of the border.
     */
    public Color getBorderColor () {
        return this.borderColor;
    }
    
    /*
     * Set the border color to this cell
     * @param  color - decribes the color of the border.
     */
    public void setBorderColor (Color color) {
        this.borderColor = color;
    }
   
    /*
     * Get the rect that holds the dimension of the Cell
     * @return rectangle of the cell.
     */
    public Rectangle getSpan(){
    	return this.span;
    }
    
    /*
     * Set the Rectagle that holds the cell dimension.
     * @param span - rectangle
     */
    public void setSpan(Rectangle span){
    	this.span = span;
    }
    
    /*
     * Get the boolean that indicate if the cell repeats.
     * @return boolean
     */
    public boolean getRepeat(){
    	return this.repeat;
    }
    
    /*
     * Set the boolean that indicate if the cell repeats
     * @param boolean repeats
     */
    public void setRepeat(boolean repeats){
    	this.repeat = repeats;
    }
    
    /*
     * Get the boolean that indicates if the cell has to fit the page.
     * @return boolean -If it has to fit.
     */
    public boolean isFitPage(){
    	return this.fitPage;
    }
    
    /*
     * Set the boolean if it has to fit or not
     * @param boolean -If it has to fit
     */
    public void setFitPage(boolean fPage){
    	this.fitPage = fPage;
    }
    
    /*
     * REad the info from Xml format.
     * @param elem -the element that hold all this info.
     */
   public void parseXML(Element elem) throws Exception{
	   String s = null;
	      
	   // A missing attribute leaves the current value in place. Defaults are bglayout 1, repeat
	   // false and fitPage true.
	   if((s = Tool.getAttribute(elem, "bglayout")) != null) {
		   this.setBglayout(Integer.parseInt(s));
		}
	   
	   // Only "true", in any case, turns the flag on. Any other present value turns it off.
	   if((s = Tool.getAttribute(elem, "repeat")) != null) {
		   this.setRepeat(s.equalsIgnoreCase("true"));
	   }
	   
	   if((s = Tool.getAttribute(elem, "fitPage")) != null) {
		   this.setFitPage(s.equalsIgnoreCase("true"));
	   }
	   
	   // sizes are written as doubles (e.g. "100.0"), so parse them as such
	   String height, width;
	   // The background is set only when both bgWidth and bgHeight are present. The cast truncates
	   // toward zero, so "100.7" becomes 100.
	   if((width = Tool.getAttribute(elem, "bgWidth")) != null && (height = Tool.getAttribute(elem, "bgHeight")) != null){
		   this.setBackground(new Dimension((int) Double.parseDouble(width), (int) Double.parseDouble(height)));
	   }
      
       String temp;
       // This accepts the "0x" form written by getColorHexString, e.g. "0xff0000" becomes red with
       // full alpha.
       if((temp = Tool.getAttribute(elem, "borderColor")) != null) {
		   this.setBorderColor(Color.decode(temp));
	   }
       
       NodeList nodes = elem.getChildNodes();
       for(int j = 0; j < nodes.getLength(); j++) {
          if(!(nodes.item(j) instanceof Element)) {
            continue;
         }
          
          Element elemNode =(Element) nodes.item(j);
          if(elemNode.getTagName().equals("Span")){
        	  // Rectangle.getX and the related getters return doubles, so "10.0" must go through
        	  // Double.parseDouble before the int cast.
        	  int xs = (int) Double.parseDouble(Tool.getAttribute(elemNode, "xPos"));
              int ys = (int) Double.parseDouble(Tool.getAttribute(elemNode, "yPos"));
              int ws = (int) Double.parseDouble(Tool.getAttribute(elemNode, "width"));
              int hs = (int) Double.parseDouble(Tool.getAttribute(elemNode, "height"));
              Rectangle span = new Rectangle(xs, ys, ws, hs);
              this.setSpan(span);
          }
          else if(elemNode.getTagName().equals("Bgsize")){
        	  int ws = (int) Double.parseDouble(Tool.getAttribute(elemNode, "width"));
              int hs = (int) Double.parseDouble(Tool.getAttribute(elemNode, "height"));
              this.setBgsize(new Dimension(ws, hs));
          }
          else if(elemNode.getTagName().equals("Borders")){
        	  // Borders are written from the int fields of Insets, e.g. "2", so Integer.parseInt
        	  // is enough. Insets takes top, left, bottom, right in that order.
        	  int bottom = Integer.parseInt(Tool.getAttribute(elemNode, "bottom"));
              int left = Integer.parseInt(Tool.getAttribute(elemNode, "left"));
              int right = Integer.parseInt(Tool.getAttribute(elemNode, "right"));
              int top = Integer.parseInt(Tool.getAttribute(elemNode, "top"));
              Insets b = new Insets(top, left, bottom, right);
              this.setBorders(b);
          }
          else if(elemNode.getTagName().equals("Elements")){
           NodeList nodes2 = elemNode.getChildNodes();
           // Ids are appended to the current vector, not put in its place. Parsing into an object
           // that already holds elements keeps the old ids and adds the new ones, duplicates
           // included.
           for(int k = 0; k < nodes2.getLength(); k++) {
                if(!(nodes2.item(k) instanceof Element)) {
                   continue;
                }

                Element el = (Element) nodes2.item(k);

                String id2;
                // Only Element children that carry an id attribute are added. Other tags and
                // id-less entries are skipped.
                if(el.getTagName().equals("Element") && (id2 = Tool.getAttribute(el, "id")) != null){
                   this.elements.addElement(id2);
               }
            }
          }
       } 
   }
   
   /*
    * Write the info in XML format
    * @param pw - the PrintWriter
    */
   public void writeXML(PrintWriter pw) {
      
      // These three attributes are always written. The others follow only when their values are
      // non-null.
      pw.print("<TabularSheetCellInfo bglayout=\"" + this.getBglayout() + "\" " +
    		  "repeat=\""+ this.getRepeat()+"\" "+
    		  "fitPage=\"" + this.isFitPage()+"\" ");
      
      if(this.background != null){
    	  // Dimension.getWidth returns a double, so this writes e.g. "100.0". parseXML reads it
    	  // with Double.parseDouble for that reason.
    	  pw.print(" bgWidth=\"" + this.getBackground().getWidth() + "\"");
          pw.print(" bgHeight=\"" + this.getBackground().getHeight() + "\"");
      }
      
      if(this.borderColor != null){
    	  pw.print(" borderColor=\"" + this.getColorHexString(this.getBorderColor()) + "\"");
      }
      
      pw.print(">");
      
      if(this.span != null ){
    	  pw.print("<Span xPos=\""+this.span.getX()+"\""+
    			  	" yPos=\""+this.span.getY()+"\""+
    			  	" width=\""+this.span.getWidth()+"\""+
    			  	" height=\""+this.span.getHeight()+"\">"+
    			   "</Span>");
      }
      
      if(this.bgsize != null ){
    	  // The attribute order differs from Span, but parseXML looks each one up by name.
    	  pw.print("<Bgsize height=\""+this.bgsize.getHeight()+"\""+
    			  " width=\""+this.bgsize.getWidth()+"\">"+
  			  "</Bgsize>");
      }
      
      if(this.borders != null ){
    	  pw.print("<Borders bottom=\""+this.borders.bottom+"\""+
    			  " left=\""+this.borders.left+"\""+
  			  	" right=\""+this.borders.right+"\""+
  			  	" top=\""+this.borders.top+"\">"+
  			  "</Borders>");
      }
      
      if(this.elements != null ){
    	  pw.print("<Elements>");
    	  for(int i=0; i<this.elements.size(); i++){
    		  pw.print("<Element id=\""+this.elements.elementAt(i)+"\">");
    		  pw.print("</Element>");
    	  }
    	  
    	  pw.print("</Elements>");
      }
      
      pw.print("</TabularSheetCellInfo>");
   }
   
   /**
    * Convert the color to the hex format.
    * @param color the specified color.
    * @return the string in hex format.
    */
   public String getColorHexString(Color color){
	   if(color != null) {
		   String str = Integer.toHexString((color.getRGB() & 0xFFFFFF) | 0x1000000);
		   return "0x" + str.substring(1);
	   }
	   else{
		   return "";
	   }
   }
   private Vector elements = new FastVector();//this vector holds the Strings that represents the Widgets in the Cell.
   private Dimension background = null;
   private Dimension bgsize = null;
   private int bglayout = 1;
   private Insets borders = null;
   private Color borderColor = null;
   private Rectangle span = null;
   private boolean repeat = false;
   private boolean fitPage = true;
}
