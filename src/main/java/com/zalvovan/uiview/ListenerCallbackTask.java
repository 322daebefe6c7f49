/*
 * Delivers one action code and its map to the outer terms listener, after logging the same text to
 * the debug log and the API callback log.
 */
package com.zalvovan.uiview;

import com.zalvovan.Log;

import java.util.Map;

class ListenerCallbackTask implements Runnable {
    final TermsOfService outer;
    final int action;
    final Map map;

    ListenerCallbackTask(final TermsOfService outer, final int action, final Map map) {
        this.outer = outer;
        this.action = action;
        this.map = map;
    }

    @Override
    public void run() {
        String log = "action : " + action + ", map " + String.valueOf(map);
        Log.d(TermsOfService.TAG, "onReceived_callback " + log);
        Log.APICallback("void TermsOfService.TermsOfServiceListener.onReceived()", log);
        // termsOfServiceListener is read when the task runs, not when it is built.
        outer.termsOfServiceListener.onReceived(action, map);
    }
}
