/*
 * Forwards httpd status packets, ID 22, from the server to callback, and otherwise only records
 * enable and disable commands in state. State is not consulted when a packet arrives, so status is
 * forwarded even while disabled.
 */
package com.ralverio.companionutil;

/**
 * SecondScreenProcessor.java: This class has methods to handle second screen.
 */
public final class SecondScreenProcessor extends CompanionProc {

    /*
     * (Non Javadoc)
     * @see com.ralverio.companionutil.CompanionProc#onCommand(int, java.lang.Object)
     */
    @Override
    public final void onCommand(final int command, final Object data) {
        switch (command) {
        case 0: /* enable */
            // Only a disabled processor is moved to 0; enable in any other state does nothing.
            if (this.state == -1) {
                this.state = 0;
                CipherDataInputStream.logInfo("ProcSecondScreen STATE_COMMAND_ENABLE");
            }
            break;
        case -1: /* disable */
            this.state = -1;
            CipherDataInputStream.logInfo("ProcSecondScreen STATE_COMMAND_DISABLE");
            break;
        default:
            break;
        }
    }

    /*
     * (Non Javadoc)
     * @see com.ralverio.companionutil.CompanionProc#onPacket(
     * com.ralverio.companionutil.CompanionUtilPacket)
     */
    @Override
    public final void onPacket(final CompanionUtilPacket packet) {
        switch (packet.getID()) {
        case 22: /* httpd status */
            final CompanionUtilPacketHttpdStatus packetHttpdStatus = (CompanionUtilPacketHttpdStatus) packet;
            CipherDataInputStream.logInfo("packetHttpdStatus recv[" + packetHttpdStatus + "]");
            this.callback.httpdStatusCallback(packetHttpdStatus);
            break;
        default:
            break;
        }
    }

}
