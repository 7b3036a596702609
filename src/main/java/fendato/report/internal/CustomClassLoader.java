/*
 * Keeps one shared class loader, created on first request and parented by this class's own loader,
 * that turns raw class bytes into resolved classes.
 */
package fendato.report.internal;

public class CustomClassLoader extends ClassLoader {
   
   private CustomClassLoader() {
      super(CustomClassLoader.class.getClassLoader());
   }

   public static CustomClassLoader getCustomClassLoader() {
      if(loader == null) {
         loader = new CustomClassLoader();
      }

      return loader;
   }
  
   public Class defineClass(String name, byte[] classBytes)
      throws ClassNotFoundException, LicenseException {
      Class definedClass = null;
      
      // A name this loader has already defined is rejected with a LicenseException instead of
      // being defined twice.
      if(findLoadedClass(name) == null) {
         definedClass = defineClass(name, classBytes, 0, classBytes.length);
         resolveClass(definedClass);
      }
      else {
         throw new LicenseException("Invalid license file");
      }
      
      return definedClass;
   }

   private static CustomClassLoader loader = null;
}
