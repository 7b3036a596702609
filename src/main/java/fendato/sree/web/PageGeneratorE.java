package fendato.sree.web;

import fendato.report.StylePage;
import fendato.sree.RepletRepository;
import fendato.sree.internal.SearchInfo;

import java.security.Principal;
import java.util.Properties;

/**
 * PageGeneratorE writes a page of a report in edit mode (mode 1, ad hoc
 * editing): positioned as PageGeneratorP places it, with the analytic
 * toolbar the edit mode adds.
 */
class PageGeneratorE extends PageGeneratorP {
   /**
    * Create a page generator.
    */
   public PageGeneratorE(Object engine, StylePage page, int pn,
                         RepletRepository rep, String servlet, String prefix,
                         Properties inserts, String rtype, String baseurl,
                         Principal user, int instance, SearchInfo sinfo) {
      super(engine, page, pn, rep, servlet, prefix, inserts, rtype, baseurl,
            user, instance, sinfo);
   }
}
