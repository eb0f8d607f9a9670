/*
 * Runs one of two maintenance jobs for AppMaintenanceBridge as a Kotlin Function0. Action 0 only
 * returns the bridge's usage report. Any other action scans the bridge's tool directories, deletes
 * each file found and returns a fresh usage report merged with the bytes freed and the failure
 * count.
 */
package app.maintenance;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

public final class CacheClearTask implements Function0 {
    /**
     * 0 asks for the report only; every other value clears files first.
     */
    public final int action;
    public final AppMaintenanceBridge bridge;

    public CacheClearTask(AppMaintenanceBridge bridge, int action) {
        this.action = action;
        this.bridge = bridge;
    }

    @Override
    public final Object invoke() {
        switch (action) {
            case 0:
                return bridge.buildUsageReport();
            default:
                {
                    Scan scan = bridge.scanDirectories(AppMaintenanceBridge.toolDirs);
                    // Errors the scan itself hit are counted as failures before any file is
                    // touched.
                    int failed = scan.getErrors();
                    long freed = 0;
                    // A file counts as a failure if it survives deletion or checking it throws.
                    for (File f : scan.getFiles()) {
                        try {
                            // The size is read before delete because a file that no longer exists
                            // reports length 0.
                            long size = f.length();
                            // A file that fails to delete and no longer exists counts as neither
                            // freed nor failed.
                            if (f.delete()) freed += size;
                            else if (f.exists()) failed++;
                        } catch (Exception ignored) {
                            failed++;
                        }
                    }
                    // The report is built only after the deletions, so it reflects the state they
                    // left.
                    Map report = bridge.buildUsageReport();
                    Map result = MapsKt.mapOf(new Pair[] {
                            new Pair("deletedBytes", freed),
                            new Pair("failures", failed)
                    });
                    // putAll runs after the report is copied, so deletedBytes and failures
                    // override any report keys with those names and come after the report's keys
                    // in order. Example: with 1 scan error and files of 100 and 50 bytes where the
                    // second survives delete, the result is deletedBytes 100 and failures 2.
                    LinkedHashMap merged = new LinkedHashMap(report);
                    merged.putAll(result);
                    return merged;
                }
        }
    }
}
