/*
 * Reports initialization results; GspEnvironment.init calls onMoudleComplete once for each module
 * configuration result it receives.
 */
package com.misarel.gsp.android;

import com.misarel.gsp.android.base.GspErrorCode;

public interface CallbackModuleInit {
    public void onMoudleComplete(GspEnvironment.GspModuleId moduleId, GspErrorCode code, String msg);
    public void onAllMoudleComplete(GspErrorCode code, String msg);
}
