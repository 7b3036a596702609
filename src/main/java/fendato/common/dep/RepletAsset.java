package fendato.common.dep;

import fendato.sree.RepletContext;
import fendato.sree.RepletRegistry;
import fendato.util.DataSpace;
import fendato.util.Tool;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * RepletAsset is a replet of the replet registry (the user's registry if it
 * has an owner), with the report template it runs if the template is in the
 * data space.
 */
public class RepletAsset extends XAsset {
   /**
    * Get the type of the asset.
    */
   public String getType() {
      return "REPLET";
   }

   /**
    * A replet depends on no other asset.
    */
   public XAssetDependency[] getDependencies() {
      return new XAssetDependency[0];
   }

   /**
    * Check if the registry holds the replet.
    */
   public boolean exists() {
      try {
         return getRegistry().isReplet(getPath());
      }
      catch(Exception ex) {
         return false;
      }
   }

   /**
    * Write the replet, and its template as a special entry.
    */
   public void writeContent(JarOutputStream out) throws Exception {
      super.writeContent(out);
      String template = getRegistry().getTemplate(getPath());
      DataSpace space = DataSpace.getDataSpace();

      if(template != null && space.exists("templates", new File(template).getName())) {
         String name = new File(template).getName();
         out.putNextEntry(new JarEntry("__TEMPLATE_" + name));
         InputStream in = space.getInputStream("templates", name);

         try {
            Tool.copyTo(in, out);
         }
         finally {
            space.releaseInputStream(in);
         }

         out.closeEntry();
      }
   }

   /**
    * Write the replet class and its context.
    */
   protected void writeContent0(OutputStream out) throws Exception {
      RepletRegistry reg = getRegistry();
      XAssetUtil.writeObject(out, new Object[] {
         reg.getRepletClass(getPath()), reg.getRepletContext(getPath())});
   }

   /**
    * Register the replet.
    */
   public void parseContent(InputStream in, XAssetConfig config) throws Exception {
      Object[] content = (Object[]) XAssetUtil.readObject(in);

      if(!isWritable(config)) {
         return;
      }

      RepletRegistry reg = getRegistry();
      RepletContext ctx = (RepletContext) content[1];
      String name = getPath();
      reg.register(name, (String) content[0], ctx.getAlias(), ctx.getDescription(),
                   ctx.getLayout(), ctx.getPriority(), ctx.getInitRequest(),
                   ctx.getDefaultRequest());
      reg.setTemplate(name, ctx.getTemplate());
      reg.setVisible(name, ctx.isVisible());
      reg.setFile(name, ctx.isDirectFile());
      reg.setPortlet(name, ctx.isPortlet());
      reg.setParamOnly(name, ctx.isParamOnly());
      reg.save();
   }

   private RepletRegistry getRegistry() throws Exception {
      return getUser() == null ? RepletRegistry.getRegistry() :
         RepletRegistry.getRegistry(getUser());
   }
}
