package fendato.uql.util.jtype;

import fendato.uql.schema.XSchema;
import fendato.uql.schema.XTypeNode;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * JTypeParser builds the type tree of a java class: primitive types for
 * numbers, strings, booleans and dates; for other classes an element with a
 * child per property. Arrays and collections repeat their element type.
 */
public class JTypeParser {
   /**
    * Properties from public fields.
    */
   public static final int FIELDS = 1;
   /**
    * Properties from public getters.
    */
   public static final int GETTERS = 2;
   /**
    * Properties from both public fields and getters.
    */
   public static final int BEANS = 4;

   /**
    * Create a parser.
    * @param mode the kinds of properties: FIELDS, GETTERS, BEANS.
    */
   public JTypeParser(int mode) {
      this.mode = mode;
   }

   /**
    * Set the resolver of the element classes of collections.
    */
   public void setTypeResolver(TypeResolver resolver) {
      this.resolver = resolver;
   }

   /**
    * Get the resolver of the element classes of collections.
    */
   public TypeResolver getTypeResolver() {
      return resolver;
   }

   /**
    * Build the type tree of a class.
    */
   public XTypeNode parse(String name, Class cls) throws CancelException {
      return parse(name, cls, new HashSet());
   }

   private XTypeNode parse(String name, Class cls, Set visiting) throws CancelException {
      if(cls.isArray()) {
         XTypeNode node = parse(name, cls.getComponentType(), visiting);
         node.setMinOccurs(0);
         node.setMaxOccurs(Integer.MAX_VALUE);
         return node;
      }

      if(Collection.class.isAssignableFrom(cls)) {
         Class ecls = resolver == null ? null : resolver.resolve(name, cls);
         XTypeNode node = parse(name, ecls == null ? String.class : ecls, visiting);
         node.setMinOccurs(0);
         node.setMaxOccurs(Integer.MAX_VALUE);
         return node;
      }

      String type = getPrimitiveType(cls);

      if(type != null) {
         return XSchema.createPrimitiveType(name, type);
      }

      XTypeNode node = new XTypeNode(name);

      // a class refers to itself: the inner occurrence is left empty
      if(!visiting.add(cls)) {
         return node;
      }

      if((mode & (GETTERS | BEANS)) != 0) {
         Method[] methods = cls.getMethods();

         for(int i = 0; i < methods.length; i++) {
            String prop = getProperty(methods[i]);

            if(prop != null && node.getChild(prop) == null) {
               node.addChild(parse(prop, methods[i].getReturnType(), visiting));
            }
         }
      }

      if((mode & (FIELDS | BEANS)) != 0) {
         Field[] fields = cls.getFields();

         for(int i = 0; i < fields.length; i++) {
            int mod = fields[i].getModifiers();

            if(!Modifier.isStatic(mod) && node.getChild(fields[i].getName()) == null) {
               node.addChild(parse(fields[i].getName(), fields[i].getType(), visiting));
            }
         }
      }

      visiting.remove(cls);
      return node;
   }

   /**
    * Get the property of a public getter, or null if the method is not one.
    */
   private static String getProperty(Method method) {
      String mname = method.getName();

      if(method.getParameterTypes().length > 0 || method.getDeclaringClass() == Object.class ||
         Modifier.isStatic(method.getModifiers()))
      {
         return null;
      }

      if(mname.startsWith("get") && mname.length() > 3) {
         return mname.substring(3);
      }
      else if(mname.startsWith("is") && mname.length() > 2 &&
         (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class))
      {
         return mname.substring(2);
      }

      return null;
   }

   /**
    * Get the schema type of a class of values, or null if it is not one.
    */
   private static String getPrimitiveType(Class cls) {
      if(cls == String.class || cls == Object.class || cls == StringBuffer.class) {
         return XSchema.STRING;
      }
      else if(cls == boolean.class || cls == Boolean.class) {
         return XSchema.BOOLEAN;
      }
      else if(cls == char.class || cls == Character.class) {
         return XSchema.CHARACTER;
      }
      else if(cls == byte.class || cls == Byte.class) {
         return XSchema.BYTE;
      }
      else if(cls == short.class || cls == Short.class) {
         return XSchema.SHORT;
      }
      else if(cls == int.class || cls == Integer.class) {
         return XSchema.INTEGER;
      }
      else if(cls == long.class || cls == Long.class || cls == java.math.BigInteger.class) {
         return XSchema.LONG;
      }
      else if(cls == float.class || cls == Float.class) {
         return XSchema.FLOAT;
      }
      else if(cls == double.class || cls == Double.class ||
         cls == java.math.BigDecimal.class)
      {
         return XSchema.DOUBLE;
      }
      else if(cls == java.sql.Date.class) {
         return XSchema.DATE;
      }
      else if(cls == java.sql.Time.class) {
         return XSchema.TIME;
      }
      else if(java.util.Date.class.isAssignableFrom(cls)) {
         return XSchema.TIME_INSTANT;
      }

      return null;
   }

   private int mode;
   private TypeResolver resolver;
}
