/*
 * Reads the current COPPA status from the outer object and reports it to the outer listener as
 * action 2, under the key "coppaStatus".
 */
package com.zalvovan.uiview;

import java.util.HashMap;
import java.util.Map;

class CoppaStatusTask implements Runnable {
    final TermsOfService outer;

    CoppaStatusTask(final TermsOfService outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        int coppaStatus = outer.getCoppaStatus();
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("coppaStatus", coppaStatus);
        outer.notifyListener(2, info);
    }
}
