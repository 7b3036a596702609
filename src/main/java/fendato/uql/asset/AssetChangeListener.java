package fendato.uql.asset;

import java.util.EventListener;

/**
 * AssetChangeListener is told when an asset of a repository is renamed or
 * removed.
 */
public interface AssetChangeListener extends EventListener {
   /**
    * Called after an asset changed.
    */
   public void assetChanged(AssetChangeEvent event);
}
