/*
 * HTML generator writing to output that hands each image to the bean's queue and builds resource
 * and image links that point back to the bean's servlet.
 */
package fendato.sree.web;

import fendato.report.io.HTMLGenerator;
import fendato.sree.SreeEnv;
import fendato.sree.internal.HTMLUtil;

import java.awt.Image;
import java.io.OutputStream;

/**
 * Html generator that queues its images through the bean.
 */
class DHTMLBean$3 extends HTMLGenerator {
   private final DHTMLBean bean;
   DHTMLBean$3(DHTMLBean bean, OutputStream output) {
      super(output);
      this.bean = bean;
   }

   protected String writeImage(Image img) {
      return bean.queueImage(img);
   }

   protected String getResourceURI(String name) {
      return new StringBuffer().append(bean.servletName).append("?op=Resource&name=").append(HTMLUtil.encode(name)).toString();
   }

   protected String getImageURI(String name) {
      // An image link reads <servletName>?op=ImageFile&name=<encoded name>&ImageType=<image.type
      // property, "png" if unset>.
      return new StringBuffer().append(bean.servletName).append("?op=ImageFile&name=").append(HTMLUtil.encode(name)).append("&ImageType=").append(SreeEnv.getProperty(key, "image.type", "png")).toString();
   }
   }
