/*
 * Sends a standby request and waits for its result, with an optional timeout run on a
 * java.util.Timer. Command 600 sets state 1 and writes the request. The first of the result
 * packet, the timer, a 601 reset or a socket close to act returns state to 0. All of them except
 * the reset report a result to callback: the packet's own, 2050 on timeout or 2051 on close.
 * standbyTimer holds at most one live Timer, replaced on each request and dropped by cancelTimer.
 */
package com.ralverio.companionutil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * StandbyProcessor.java: This class has the methods of standby.
 * States: -1 disabled, 0 enabled, 1 waiting for standby result.
 */
public final class StandbyProcessor extends CompanionProc {

    /**
     * Timer (for standby).
     */
    public Timer standbyTimer;

    /**
     * Timer task (for standby timer).
     */
    public TimerTask standbyTimerTask = new TimerTask() {
        // standbyTimerTask is never scheduled itself. Each request schedules a fresh wrapper that
        // calls this run, because a TimerTask instance can be scheduled only once.
        @Override
        public void run() {
            StandbyProcessor processor = StandbyProcessor.this;
            CipherDataInputStream.logWarn("packetStandbyResult standbyTimer is up.[" + processor.state
                    + "]");
            // Cancels and clears the timer whose thread is running this task, so that timer fires
            // no more.
            processor.cancelTimer();
            /* 待ち受け状態なら通知する */
            synchronized (processor) {
                if (processor.state == 1) {
                    processor.state = 0;
                    processor.callback.standbyResultCallback(new CompanionUtilPacketStandbyResult(2050));
                }
            }
        }
    };

    /*
     * (Non Javadoc)
     * @see com.ralverio.companionutil.CompanionProc#onPacket(
     * com.ralverio.companionutil.CompanionUtilPacket)
     */
    @Override
    public final void onPacket(final CompanionUtilPacket packet) {
        /* Packet type */
        switch (packet.getID()) {
        case 27: /* standby result */
            // The timer is cancelled before the state check, so even an unexpected result stops a
            // pending timeout.
            this.cancelTimer();
            synchronized (this) {
                if (this.state == 1) {
                    final CompanionUtilPacketStandbyResult packetStandbyResult =
                            (CompanionUtilPacketStandbyResult) packet;
                    CipherDataInputStream.logInfo("packetStandbyResult recv["
                            + packetStandbyResult.getResult() + "]");
                    this.callback.standbyResultCallback(packetStandbyResult);
                    this.state = 0;
                } else {
                    CipherDataInputStream.logWarn("packetStandbyResult recv, but state illegal["
                            + this.state + "]");
                }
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
            this.cancelTimer();
            this.state = -1;
            CipherDataInputStream.logInfo("ProcStandby STATE_COMMAND_DISABLE");
            break;
        case 0: /* enable */
            if (this.state == -1) {
                this.state = 0;
                CipherDataInputStream.logInfo("ProcStandby STATE_COMMAND_ENABLE");
            }
            break;
        case 601: /* standby reset */
            CipherDataInputStream.logInfo("ProcStandby COMMAND_STANDBY_RESET(" + this.state + ")");
            // Stops waiting without any callback, unlike socket close.
            this.cancelTimer();
            if(this.state == 1) {
                this.state = 0;
            }
            break;
        case -2: /* socket close */
            CipherDataInputStream.logInfo("ProcStandby COMMAND_SOCKET_CLOSE(" + this.state + ")");
            this.cancelTimer();
            if (this.state == 1) {
                final CompanionUtilPacketStandbyResult packetStandbyResult =
                        new CompanionUtilPacketStandbyResult(2051);
                this.callback.standbyResultCallback(packetStandbyResult);
                this.state = 0;
            }
            break;
        case 600: /* standby request */
            final CompanionUtilPacket packetStandbyRequest = new CompanionUtilPacketStandbyRequest();
            // A failed send reports 2051 and sets the state to 0, even if the processor was
            // disabled.
            // Set before the write, so that a result arriving at once finds state 1.
            this.state = 1;
            if (this.transport.write(packetStandbyRequest.getByte()) <= 0) {
                CipherDataInputStream.logWarn("ProcStandby packetStandbyRequest send fail");
                final CompanionUtilPacketStandbyResult packetStandbyResult =
                        new CompanionUtilPacketStandbyResult(2051);
                this.callback.standbyResultCallback(packetStandbyResult);
                this.state = 0;
                break;
            }
            CipherDataInputStream.logInfo("ProcStandby packetStandbyRequest send");
            // data must be a Long giving the timeout in milliseconds. For example, 5000 reports
            // 2050 about five seconds later if no result has come, while 0 or less waits with no
            // timeout at all.
            final long timeout = ((Long)data).longValue();
            try {
                // Any earlier timer is cancelled first so that it cannot fire for this request.
                this.cancelTimer();
                if (timeout > 0) {
                    this.standbyTimer = new Timer();
                    this.standbyTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            StandbyProcessor.this.standbyTimerTask.run();
                        }
                    }, timeout);
                }
            } catch (Exception e) {
                /* timerが取得できなければタイムアウト処理しない */
            }
            break;
        default:
            break;
        }
    }

    /**
     * Cancels timer.
     */
    public final void cancelTimer() {
        // Can be called any number of times; standbyTimer is null afterwards even if cancel
        // throws.
        try {
            if (this.standbyTimer != null) {
                this.standbyTimer.cancel();
            }
        } catch (Exception e) {
        }
        this.standbyTimer = null;
    }
}
