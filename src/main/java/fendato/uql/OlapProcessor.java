package fendato.uql;

import java.security.Principal;
import java.util.Enumeration;

/**
 * OlapProcessor runs cube selections on the data source of an OLAP domain.
 * Each kind of source has its processor, named by the domain.
 */
public abstract class OlapProcessor {
   /**
    * Get the domain the processor runs on.
    */
   public XDomain getDomain() {
      return domain;
   }

   /**
    * Set the domain the processor runs on.
    */
   public void setDomain(XDomain domain) {
      this.domain = domain;
   }

   /**
    * Get the session of the repository the processor's queries run in.
    */
   public Object getSession() {
      return session;
   }

   /**
    * Set the session of the repository the processor's queries run in.
    */
   public void setSession(Object session) {
      this.session = session;
   }

   /**
    * Get the readable label of the processor.
    */
   public String getLabel() {
      return getClass().getName();
   }

   /**
    * Run a cube selection.
    */
   public abstract XNode execute(XCubeSelection selection, VariableTable vars,
                                 Principal user) throws Exception;

   /**
    * Get the members of a level of a cube dimension, under the members of
    * the coarser levels given.
    * @param values the members of the coarser levels, from the top.
    */
   public abstract Enumeration getLevelMembers(String cube, String dim, String level,
                                               Object[] values, VariableTable vars,
                                               Principal user) throws Exception;

   private XDomain domain;
   private Object session;
}
