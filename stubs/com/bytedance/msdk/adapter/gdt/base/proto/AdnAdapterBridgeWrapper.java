// Stand-in for the GroMore (CSJ mediation) GDT adapter's AdnAdapterBridgeWrapper: the called member only.
// It wraps no ad bridge.
package com.bytedance.msdk.adapter.gdt.base.proto;

public class AdnAdapterBridgeWrapper extends AdnAdapterBaseFunction {
    public Object getBridge() {
        return null;
    }
}
