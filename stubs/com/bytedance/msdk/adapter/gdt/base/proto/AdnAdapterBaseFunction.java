// Stand-in for the GroMore (CSJ mediation) GDT adapter's AdnAdapterBaseFunction, used as a type only.
package com.bytedance.msdk.adapter.gdt.base.proto;

public class AdnAdapterBaseFunction {
}
