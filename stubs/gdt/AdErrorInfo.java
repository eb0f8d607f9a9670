// Stand-in for the GroMore (csj mediation) GDT adapter's error wrapper, kept under the tree's name
// gdt.AdErrorInfo (no registry serves the adapter): the GDT error handed to the mediation callback.
package gdt;

import com.qq.e.comm.util.AdError;

public class AdErrorInfo {
    public final AdError adError;

    public AdErrorInfo(AdError adError) {
        this.adError = adError;
    }
}
