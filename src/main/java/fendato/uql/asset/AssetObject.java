package fendato.uql.asset;

import fendato.util.XMLSerializable;

import java.io.Serializable;

/**
 * AssetObject is an object kept in an asset (a worksheet or a viewsheet):
 * it is written as XML, serialized and cloned with the asset.
 */
public interface AssetObject extends XMLSerializable, Serializable, Cloneable {
   /**
    * Clone the object.
    */
   public Object clone();
}
