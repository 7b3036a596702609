package fendato.uql;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import sun.reflect.ReflectionFactory;

/**
 * Cube selections as an OLAP processor gets them from a licensed client.
 * The selection's constructor is the licence check, so a test makes one as
 * deserializing makes it, behind the check (no key is made).
 */
public class XCubeSelections {
   /**
    * Make an empty selection of a cube of a data source.
    */
   public static XCubeSelection create(String source, String cube) throws Exception {
      XCubeSelection sel = (XCubeSelection) ReflectionFactory.getReflectionFactory()
         .newConstructorForSerialization(XCubeSelection.class,
                                         Object.class.getConstructor()).newInstance();
      Object[] fields = {"dimensions", new ArrayList(), "measures", new ArrayList(),
                         "paths", new HashMap(), "propmap", new HashMap()};

      for(int i = 0; i < fields.length; i += 2) {
         Field field = XCubeSelection.class.getDeclaredField((String) fields[i]);
         field.setAccessible(true);
         field.set(sel, fields[i + 1]);
      }

      sel.setSource(source);
      sel.setCube(cube);
      return sel;
   }
}
