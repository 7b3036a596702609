/*
 * Backs a variable table with an optional RepletRequest. put stores into the table, then copies
 * the stored value into the request. get prefers a request parameter over the table entry, and
 * clone also clones the request.
 */
package fendato.sree.internal;

import fendato.sree.RepletRequest;
import fendato.uql.VariableTable;

public class RequestVariableTable extends VariableTable {
   public RequestVariableTable() {
   }

   public RequestVariableTable(RepletRequest req) {
      setRepletRequest(req);
   }

   public void setRepletRequest(RepletRequest req) {
      this.req = req;
   }

   public RepletRequest getRepletRequest() {
      return req;
   }

   public void put(String aname, Object value) {
      super.put(aname, value);

      if(req == null) {
         return;
      }

      try {
         // Reads back what super.put stored, so the request gets the table's form of the value; if
         // that read fails, the original value is sent.
         value = super.get(aname);
      }
      catch(Exception e) {
      }

      req.setParameter(aname, value);
   }

   public Object get(String aname) throws Exception {
      if(req != null && req.contains(aname)) {
         return req.getParameter(aname);
      }

      return super.get(aname);
   }

   public Object clone() {
      RequestVariableTable table = (RequestVariableTable) super.clone();

      if(req != null) {
         table.req = (RepletRequest) req.clone();
      }

      return table;
   }

   private RepletRequest req = null;
}
