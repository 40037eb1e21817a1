// Stand-in for the Getui push SDK (not served by any registry): a command result handed to
// GTIntentService.onReceiveCommandResult (the app only prints it).
package com.igexin.sdk.message;

public class GTCmdMessage {
    private final int mAction;

    public GTCmdMessage(int action) {
        mAction = action;
    }

    @Override
    public String toString() {
        return "GTCmdMessage{action=" + mAction + "}";
    }
}
