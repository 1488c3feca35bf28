/*
 * Tracks one OSK session between commands and server packets. Command 400 sends a start request
 * and waits in state 1, and the start result opens the session in state 2. Only in state 2 are
 * control and change-strings packets passed on, server ones to callback and command ones to
 * transport. Sending a control packet with command 402 drops the state to 0. Commands -1 and 0
 * disable and re-enable the processor; the login processor sends them on bye and on the login
 * result.
 */
package com.ralverio.companionutil;

/**
 * OskProcessor.java: This class has the methods of OSK.
 * States: -1 disabled, 0 enabled, 1 waiting for start result, 2 OSK open.
 */
public final class OskProcessor extends CompanionProc {

    /*
     * (Non Javadoc)
     * @see com.ralverio.companionutil.CompanionProc#onPacket(
     * com.ralverio.companionutil.CompanionUtilPacket)
     */
    @Override
    public final void onPacket(final CompanionUtilPacket packet) {
        // Each packet is acted on only in the state that expects it; otherwise it is dropped with
        // a warning naming the current state.
        switch (packet.getID()) {
        case 13: /* OSK start result */
            if (this.state == 1) {
                final CompanionUtilPacketOSKStartResult packetOSKStartResult =
                        (CompanionUtilPacketOSKStartResult) packet;
                CipherDataInputStream.logInfo("packetOSKStartResult" + packetOSKStartResult);
                // State 2 is set before the callback, so a control or string command issued from
                // inside the callback is already accepted.
                this.state = 2;
                this.callback.oskStartResultCallback(packetOSKStartResult);
            } else {
                CipherDataInputStream.logWarn("packetOSKStartResult recv, but state illegal[" + this.state + "]");
            }
            break;
        case 16: /* OSK control */
            if (this.state == 2) {
                final CompanionUtilPacketOSKControl packetOSKControl = (CompanionUtilPacketOSKControl) packet;
                CipherDataInputStream.logInfo("packetOSKControl recv option [" + packetOSKControl.getOption() + "]");
                this.callback.oskControlCallback(packetOSKControl);
            } else {
                CipherDataInputStream.logWarn("packetOSKControl recv, but state illegal[" + this.state + "]");
            }
            break;
        case 14: /* OSK change strings */
            if (this.state == 2) {
                final CompanionUtilPacketOSKChangeStrings packetOSKChangeStrings =
                        (CompanionUtilPacketOSKChangeStrings) packet;
                CipherDataInputStream.logInfo("packetOSKChangeStrings" + packetOSKChangeStrings);
                this.callback.oskChangeStringsCallback(packetOSKChangeStrings);
            } else {
                CipherDataInputStream.logWarn("packetOSKChangeStrings recv, but state illegal[" + this.state + "]");
            }
            break;
        default:
            break;
        }
    }

    /*
     * (Non Javadoc)
     * @see com.ralverio.companionutil.CompanionProc#onCommand(int, java.lang.Object)
     */
    @Override
    public final void onCommand(final int command, final Object data) {
        switch (command) {
        case -1: /* disable */
            this.state = -1;
            CipherDataInputStream.logInfo("ProcOsk STATE_COMMAND_DISABLE");
            break;
        case 0: /* enable */
            // Enabling only lifts state -1; it does not cut short a pending or open session.
            if (this.state == -1) {
                this.state = 0;
                CipherDataInputStream.logInfo("ProcOsk STATE_COMMAND_ENABLE");
            }
            break;
        // There is no state check: the request is sent and state 1 set from any state, including
        // -1, and the write result is ignored.
        case 400:
            /* packetOSKStartRequest送信 */
            final CompanionUtilPacket packetOSKStartRequest = new CompanionUtilPacketOSKStartRequest();
            // Set before the write, so that a result arriving at once finds state 1.
            this.state = 1;
            this.transport.write(packetOSKStartRequest.getByte());
            CipherDataInputStream.logInfo("ProcOsk packetOSKStartRequest send");
            break;
        case 402:
            /* control packet 送信 */
            if (this.state == 2) {
                final CompanionUtilPacket packetOSKControl = (CompanionUtilPacketOSKControl) data;
                this.transport.write(packetOSKControl.getByte());
                CipherDataInputStream.logInfo("ProcOsk packetOSKControl send");
                // From here on, incoming control and string packets are dropped until a new
                // command 400 is followed by its start result.
                this.state = 0;
            }
            break;
        case 401:
            /*
             * OSKの入力文字列更新
             */
            if (this.state == 2) {
                // Unlike command 402, this leaves the session open in state 2.
                final CompanionUtilPacket packetOSKChangeStrings = (CompanionUtilPacketOSKChangeStrings) data;
                CipherDataInputStream.logInfo("COMMAND_CHANGE_STRING " + packetOSKChangeStrings);
                this.transport.write(packetOSKChangeStrings.getByte());
            }
            break;
        default:
            break;
        }
    }

}
