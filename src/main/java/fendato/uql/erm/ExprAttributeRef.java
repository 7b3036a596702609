package fendato.uql.erm;

import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Reference to an expression attribute in an SQL query, carrying the data
 * type of the <tt>ExpressionAttribute</tt> expression.
 */
public class ExprAttributeRef extends ExpressionRef {
   /**
    * Constructor.
    */
   public ExprAttributeRef() {
      super();
   }

   /**
    * Constructor.
    */
   public ExprAttributeRef(String name) {
      super(null, name);
   }
	
   /**
    * Constructor.
    */
   public ExprAttributeRef(String name, String expr) {
      this(name);
      setExpression(expr);
   }

   /**
    * Constructor.
    */
   public ExprAttributeRef(ExpressionAttribute loadexpr) {
      // The name, expression and data type are all copied from the expression attribute.
      this(loadexpr.getName());
		setExpression(loadexpr.getExpression());
      setDataType(loadexpr.getDataType());
   }

   /**
    * Set the data type.
    * @param type data type.
    */
   public void setDataType(String type) {
      this.dataType = type;
   }

   /**
    * Get the data type.
    * @return data type.
    */
   public String getDataType() {
      return dataType;
   }

	/**
    * Check if the query type is SQL.
    * @return <tt>true</tt> if SQL, <tt>false</tt> if XML.
    */
   public boolean isSQL() {
      // Always true; this reference is used only in SQL queries.
      return true;
   }

   /**
    * Write attributes for this ExprAttributeRef object.
    * @param writer  the PrintWriter used for writing to output stream.
    */
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);
      // The data type is written on every save so that parseAttributes can restore it.
      writer.print("dataType=\"" + getDataType() + "\" ");
   }

   /**
    * Parse attributes specific to this ExprAttributeRef object.
    * @param elem root element of this ExpressionRef object.
    */
   protected void parseAttributes(Element elem) throws Exception {
      super.parseAttributes(elem);
      String tp = Tool.getAttribute(elem, "dataType");

      // If the dataType attribute is missing, the current type is kept, which is "string" unless
      // it was set earlier.
      if(tp != null) {
         setDataType(tp);
      }
   }

   /**
    * "string" is the type used until setDataType is called.
    */
   private String dataType = "string";
}
