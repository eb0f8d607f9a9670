/*
 * Runnable that resets a ConversionPlugin's cache: modes 0 and 1 also drop the plugin's source
 * file and saved output before deleting the cache directory, while any other mode only deletes and
 * recreates that directory and leaves those references in place.
 */
package app.encoding;

import kotlin.io.FilesKt;

public final class CleanupTask implements Runnable {
   public final int mode;
   public final ConversionPlugin owner;

   public CleanupTask(ConversionPlugin owner, int mode) {
      this.mode = mode;
      this.owner = owner;
   }

   @Override
   public final void run() {
      switch(this.mode) {
      case 0:
         owner.sourceFile = null;
         owner.savedOutput = null;
         FilesKt.deleteRecursively(owner.cacheDirectory());
         return;
      case 1:
         owner.sourceFile = null;
         owner.savedOutput = null;
         FilesKt.deleteRecursively(owner.cacheDirectory());
         return;
      default:
         FilesKt.deleteRecursively(owner.cacheDirectory());
         owner.cacheDirectory().mkdirs();
      }
   }
}
