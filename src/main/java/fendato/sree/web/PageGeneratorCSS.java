package fendato.sree.web;

import fendato.report.StylePage;
import fendato.sree.RepletRepository;
import fendato.sree.internal.SearchInfo;

import java.security.Principal;
import java.util.Properties;

/**
 * PageGeneratorCSS writes a page laid out with CSS2 absolute positions
 * (layout "css2", or "auto" with scripts), every element in its own
 * positioned block as PageGeneratorP places it.
 */
class PageGeneratorCSS extends PageGeneratorP {
   /**
    * Create a page generator.
    */
   public PageGeneratorCSS(Object engine, StylePage page, int pn,
                           RepletRepository rep, String servlet, String prefix,
                           Properties inserts, String rtype, String baseurl,
                           Principal user, int instance, SearchInfo sinfo) {
      super(engine, page, pn, rep, servlet, prefix, inserts, rtype, baseurl,
            user, instance, sinfo);
   }
}
