/*
 * Reads bean-style attributes of plain objects through reflection. getAttributes turns each public
 * no-argument get method declared directly on the class into a type node, while getValue calls the
 * matching public getter, which may be inherited, and caches the Method per class and attribute.
 */
package fendato.uql.object;

import fendato.uql.schema.XTypeNode;
import fendato.uql.util.jtype.JTypeParser;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Vector;

public class DefaultDataHelper implements DataHelper {
   public DefaultDataHelper() {
	   super();
   }
      
			
   // get attributes of the class from its public no-argument getters
   public XTypeNode[] getAttributes(Class cls) throws Exception {
      Vector vec = new Vector();
      Method[] methods = cls.getDeclaredMethods();
      JTypeParser parser = new JTypeParser(JTypeParser.GETTERS);

      for(int i = 0; i < methods.length; i++) {
	if(!methods[i].getName().startsWith("get") || !Modifier.isPublic(methods[i].getModifiers())) {
	  continue;
	}

	Class[] paramtypes = methods[i].getParameterTypes();
  
	if(paramtypes.length > 0) {
	  continue;
	}

	// The attribute is the name after the get prefix, so getPrice gives Price, which getValue
	// turns back into getPrice.
	String attr = methods[i].getName().substring(3);
	XTypeNode node = parser.parse(attr, methods[i].getReturnType());
	vec.add(node);
      }

      return (XTypeNode[]) vec.toArray(new XTypeNode[vec.size()]);
   }


   public Object getValue(Object object, String attr) throws Exception {
   	
   	// The key joins the runtime class name and the attribute, as in com.x.Item.Price, so classes
   	// with the same attribute name get separate cache entries.
   	String key = object.getClass().getName() + "." + attr;
   	Method method = (Method) methodmap.get(key);
   	
   	if(method == null) {
   	   Class cls = object.getClass();
   	   method = cls.getMethod("get" + attr);
   	   methodmap.put(key, method);
   	}

   	return method.invoke(object, NO_ARGS);
   }
   	
   private static final Object[] NO_ARGS = new Object[0];
   
   // cache
   private Hashtable methodmap = new Hashtable();
}
