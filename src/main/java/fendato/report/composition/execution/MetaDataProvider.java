package fendato.report.composition.execution;

/**
 * MetaDataProvider gives the meta data of the tables it keeps.
 */
public interface MetaDataProvider {
   /**
    * Get the meta data of a table.
    * @param tname the name of the table.
    */
   public TableMetaData getTableMetaData(String tname) throws Exception;
}
