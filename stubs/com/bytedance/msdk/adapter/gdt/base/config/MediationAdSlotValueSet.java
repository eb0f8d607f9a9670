// Stand-in for the GroMore (CSJ mediation) GDT adapter's MediationAdSlotValueSet: the called member only.
package com.bytedance.msdk.adapter.gdt.base.config;

import java.util.Map;

public interface MediationAdSlotValueSet {
    Map<String, Object> getExtraObject();
}
