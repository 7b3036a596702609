package fendato.uql.util.dsm;

import fendato.uql.XDataSource;

/**
 * The ds_text element of the datasourcemodify task: sets the url of a text
 * data source.
 */
public class TextDataSourceElement extends XMLDataSourceElement {
   @Override
   public String getType() {
      return XDataSource.TEXT;
   }
}
