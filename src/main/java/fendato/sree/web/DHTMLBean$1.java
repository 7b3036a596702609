/*
 * Generates the report for id on its own thread through the bean's engine. Any Throwable sets the
 * bean's fail flag, and id leaves pendingmap whether generation succeeded or not.
 */
package fendato.sree.web;

import fendato.sree.RepletRequest;

/**
 * Pre-generate the report.
 */
class DHTMLBean$1 extends Thread {
   private final Object id;
   private final RepletRequest request;
   private final DHTMLBean bean;
   DHTMLBean$1(DHTMLBean bean, Object id, RepletRequest request) {
      this.bean = bean;
      this.id = id;
      this.request = request;
   }

   public void run() {
      try {
	 bean.engine.generate(id, request);
      }
      catch(Throwable ex) {
	 bean.fail = true;
      }

      bean.pendingmap.remove(id);
   }
}
