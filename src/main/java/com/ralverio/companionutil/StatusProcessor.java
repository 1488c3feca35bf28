/*
 * Exchanges status with the server and watches for the server going silent. Each command 10 in
 * state 0 sends the client status built from the httpd and OSK stores. It then checks how long ago
 * the last server status packet arrived and closes the socket once that exceeds 60 seconds. Server
 * status packets refresh lastServerStatusTime and go to callback. The login processor enables this
 * processor after key setup, which lets the sends begin.
 */
package com.ralverio.companionutil;

/**
 * StatusProcessor.java: サーバとの状態を伝えあう.
 */
public final class StatusProcessor extends CompanionProc {

    /**
     * Last time server status received.
     */
    public long lastServerStatusTime = 0;

    /*
     * (Non Javadoc)
     * @see com.ralverio.companionutil.CompanionProc#onCommand(int, java.lang.Object)
     */
    @Override
    public final void onCommand(final int command, final Object data) {
        switch (command) {
        case -1: /* disable */
            this.state = -1;
            CipherDataInputStream.logInfo("ProcStatus STATE_COMMAND_DISABLE");
            break;
        case 0: /* enable */
            if (this.state == -1) {
                this.state = 0;
                CipherDataInputStream.logInfo("ProcStatus STATE_COMMAND_ENABLE");
            }
            break;
        case 10:
            /*
             * ステータス送信.
             */
            if (this.state == 0) {
                CipherDataInputStream.logInfo("ProcStatus PacketClientStatus send");
                final boolean isHttpServerActive =
                        CompanionUtilStoreHttpdStatus.getInstance().isActive();
                final boolean isOskOpened = CompanionUtilStoreOskStatus.getInstance().isClientOskOpened();
                final int status = CompanionUtilPacketClientStatus.generateStatus(isHttpServerActive, isOskOpened);
                final CompanionUtilPacket p = new CompanionUtilPacketClientStatus(status);
                this.transport.write(p.getByte());
                
                // Zero means no server status has been seen yet, so the first send starts the
                // 60-second window from now.
                if (this.lastServerStatusTime == 0) {
                    this.lastServerStatusTime = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - lastServerStatusTime > 60 * 1000) {
                    // The test is strictly more than 60,000 ms. With the last server status at
                    // t=1,000,000, a send at t=1,060,000 keeps the socket and one at 1,060,001
                    // closes it. Silence is noticed only when a command 10 arrives.
                    CipherDataInputStream.logInfo("Server Status Timeout");
                    this.transport.closeSocket(Thread.currentThread());
                }
            }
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
        case 18: /* server status */
            final CompanionUtilPacketServerStatus packetServerStatus =
                    (CompanionUtilPacketServerStatus) packet;
            // Updated in any state, even while disabled, so the watchdog always measures from the
            // latest server packet.
            this.lastServerStatusTime = System.currentTimeMillis();
            CipherDataInputStream.logInfo("procCommand recv, "
                    + "ID_SERVER_STATUS:" + packetServerStatus.getStatus() + ":" + this.lastServerStatusTime);
            this.callback.serverStatusCallback(packetServerStatus);
            break;
        default:
            break;
        }
    }

}
