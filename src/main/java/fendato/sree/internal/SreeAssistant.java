package fendato.sree.internal;

import fendato.analytic.AnalyticAssistant;
import fendato.sree.AnalyticRepository;

/**
 * SreeAssistant answers the questions the report editors of the web
 * viewer ask about reports and their data, through the replet repository.
 * The assistant of the server is an AnalyticAssistant.
 */
public class SreeAssistant {
   /**
    * Get the assistant of the server.
    */
   public static SreeAssistant getSreeAssistant() {
      return AnalyticAssistant.getAnalyticAssistant();
   }

   /**
    * The replet repository the assistant works on.
    */
   protected AnalyticRepository engine;
}
