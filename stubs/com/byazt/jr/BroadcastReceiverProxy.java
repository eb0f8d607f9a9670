// Stand-in for the obfuscated com.byazt SDK's BroadcastReceiverProxy: a receiver that does nothing.
package com.byazt.jr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BroadcastReceiverProxy extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
