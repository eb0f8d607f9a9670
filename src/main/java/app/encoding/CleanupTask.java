package app.encoding;

import java.io.File;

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
      ConversionPlugin owner;
      switch(this.mode) {
      // Modes 0 and 1 both drop the source and saved output before clearing the cache.
      case 0:
         owner = this.owner;
         owner.sourceFile = null;
         owner.savedOutput = null;
         FilesKt.deleteRecursively(owner.cacheDirectory());
         return;
      case 1:
         owner = this.owner;
         owner.sourceFile = null;
         owner.savedOutput = null;
         FilesKt.deleteRecursively(owner.cacheDirectory());
         return;
      // Other modes keep that state and recreate the cache directory so it exists afterwards.
      default:
         owner = this.owner;
         FilesKt.deleteRecursively(owner.cacheDirectory());
         File cacheDir = owner.cacheDirectory();
         cacheDir.mkdirs();
      }
   }
}
