// Stand-in for the RPSDK face check (a sign-in service, not rebuilt): start reports AUDIT_NOT (the check was not
// done), so no one passes; only a test's own call to setVerdict gives the next check another verdict.
package com.alibaba.security.rp;

import android.content.Context;

public class RPSDK {

    public enum AUDIT {
        AUDIT_PASS, AUDIT_FAIL, AUDIT_IN_AUDIT, AUDIT_NOT, AUDIT_EXCEPTION
    }

    public interface RPCompletedListener {
        void onAuditResult(AUDIT audit, String info, String detail);
    }

    private static AUDIT verdict = AUDIT.AUDIT_NOT;

    public static void setVerdict(AUDIT audit) {
        verdict = audit;
    }

    public static void start(String token, Context context, RPCompletedListener listener) {
        AUDIT audit = verdict;
        verdict = AUDIT.AUDIT_NOT;
        listener.onAuditResult(audit, token, "");
    }
}
