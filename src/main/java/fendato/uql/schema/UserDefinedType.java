package fendato.uql.schema;

/**
 * A type whose children are those of another type, shared by reference, so a
 * repeating element reuses one element definition.
 */
public class UserDefinedType extends XTypeNode {
   /**
    * Create a user defined type with the name.
    */
   public UserDefinedType(String name) {
      super(name);
   }

   /**
    * Set the type that defines the children.
    */
   public void setUserType(XTypeNode utype) {
      removeAllChildren();

      for(int i = 0; i < utype.getChildCount(); i++) {
         addChild((XTypeNode) utype.getChild(i));
      }
   }
}
