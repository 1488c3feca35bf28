/*
 * Passes screen status packets from the server to callback and writes remote control status
 * packets given as command data. Neither path looks at state, which commands -1 and 0 only set and
 * log.
 */
package com.ralverio.companionutil;

/**
 * RemoteControlProcessor.java: This class has methods to handle remote control
 * messages.
 */
public final class RemoteControlProcessor extends CompanionProc {

    /*
     * (Non Javadoc)
     * @see com.ralverio.companionutil.CompanionProc#onPacket(
     * com.ralverio.companionutil.CompanionUtilPacket)
     */
    @Override
    public final void onPacket(final CompanionUtilPacket packet) {
        // Packet 24 is forwarded even while the processor is disabled; other IDs are ignored.
        switch (packet.getID()) {
        case 24: /* screen status */
            final CompanionUtilPacketScreenStatus packetScreenStatus =
                    (CompanionUtilPacketScreenStatus) packet;
            CipherDataInputStream.logInfo("packetScreenStatus recv[" + packetScreenStatus + "]");
            this.callback.screenStatusCallback(packetScreenStatus);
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
            CipherDataInputStream.logInfo("ProcRemoteControl STATE_COMMAND_DISABLE");
            break;
        case 0: /* enable */
            // Enable changes only state -1 and leaves any other value as it is.
            if (this.state == -1) {
                this.state = 0;
                CipherDataInputStream.logInfo("ProcRemoteControl STATE_COMMAND_ENABLE");
            }
            break;
        case 500: /* remote control status */
            // data must be a CompanionUtilPacketRemoteControlStatus or the cast throws; the write
            // result is not checked.
            final CompanionUtilPacket packetRemoteControl = (CompanionUtilPacketRemoteControlStatus) data;
            this.transport.write(packetRemoteControl.getByte());
            CipherDataInputStream.logInfo("ProcRemoteControl packetRemoteControlStatus send");
            break;
        default:
            break;
        }
    }

}
