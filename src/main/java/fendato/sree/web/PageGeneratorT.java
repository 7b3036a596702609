package fendato.sree.web;

import fendato.report.StylePage;
import fendato.sree.RepletRepository;
import fendato.sree.internal.SearchInfo;

import java.security.Principal;
import java.util.Properties;

/**
 * PageGeneratorT writes a page for browsers laid out with tables (the
 * table layout, or Netscape 4 with form widgets): section borders and
 * backgrounds are drawn with table styles instead of images.
 */
class PageGeneratorT extends PageGeneratorP {
   /**
    * Create a page generator.
    */
   public PageGeneratorT(Object engine, StylePage page, int pn,
                         RepletRepository rep, String servlet, String prefix,
                         Properties inserts, String rtype, String baseurl,
                         Principal user, int instance, SearchInfo sinfo) {
      super(engine, page, pn, rep, servlet, prefix, inserts, rtype, baseurl,
            user, instance, sinfo);
      setTableCSS(true);
   }
}
