/*
 * Holds a single static AtomicBoolean, cleaning, which starts false.
 */
package app.maintenance;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CacheFlags {
    public static final AtomicBoolean cleaning = new AtomicBoolean(false);
}
