package fendato.sree.internal;

import javax.servlet.http.HttpServletRequest;

/**
 * A request that passes all calls to another request; subclasses override
 * the calls they change.
 */
public class HttpServletRequestWrapper
   extends javax.servlet.http.HttpServletRequestWrapper
{
   /**
    * Wrap a request.
    */
   public HttpServletRequestWrapper(HttpServletRequest request) {
      super(request);
   }
}
