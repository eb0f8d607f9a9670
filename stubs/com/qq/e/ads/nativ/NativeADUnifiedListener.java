// Stand-in for the Tencent GDT ad SDK's com.qq.e.ads.nativ.NativeADUnifiedListener (its onNoAD comes
// from the SDK's base listener there).
package com.qq.e.ads.nativ;

import com.qq.e.comm.util.AdError;
import java.util.List;

public interface NativeADUnifiedListener {
    void onADLoaded(List<NativeUnifiedADData> ads);

    void onNoAD(AdError adError);
}
