/*
 * Manages one client TCP connection to host:port whose traffic passes through cipher streams. The
 * first connect() call retries the connection, builds the reader and writer, and stops the monitor
 * that the constructor started. setReadKeys, setWriteKeys and setEncryptMode then configure those
 * streams, and read and write turn every failure into -1. Shutdown is coordinated through the
 * shared SyncBoolean state: closeOutput half-closes the socket only while state is not yet true.
 * closeSocket runs its teardown only when it can set state, stopping the session threads and
 * notifying waiters and the callback.
 */
package com.ralverio.companionutil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public final class SocketManager
{
    public String host;
    public int port;
    /**
     * Null until connect succeeds, and reset to null when every attempt fails; closeSocket closes
     * the socket but leaves this reference set.
     */
    public Socket socket = null;
    /**
     * Set on the first connect call whether or not it succeeds, so later calls never retry and
     * only report whether socket is non-null.
     */
    public boolean connectCalled = false;
    /**
     * Session threads supplied through setThreads; closeSocket interrupts and joins each of them
     * except the thread passed to it.
     */
    public ArrayList<Thread> threads = null;
    /**
     * Reader and writer exist only after a successful connect. Before then read and write return
     * -1, while the key setters and setEncryptMode need them to be non-null.
     */
    public CipherDataInputStream reader = null;
    public CipherDataOutputStream writer = null;

    /**
     * Kept exactly as given; setWriteKeys and setReadKeys hand them straight to the writer and
     * reader ciphers.
     */
    public byte[] writeKey;
    public byte[] writeIv;
    public byte[] readKey;
    public byte[] readIv;

    /**
     * Shared close flag. closeSocket proceeds only when trySetTrue returns true, and closeOutput
     * does nothing once it is true; both do nothing while it is unset.
     */
    public SyncBoolean state;

    /**
     * Each waiter receives onCommand(-2, null) after closeSocket has joined the other threads.
     */
    public ArrayList<CompanionProc> waiters;

    /**
     * Started in the constructor and stopped when the first connect call returns, whether the
     * connection succeeded or not.
     */
    public Launch monitor;
    public ICompanionUtilSessionCallback callback;

    public CompanionUtilDebugSetting debugSetting;

    /**
     コンストラクタ
     @param h 接続先のIPアドレスまたはホスト名
     @param p 接続先のポート番号
     @see connect
     */
    public SocketManager(String h, int p) {
        // Only stores the target; no connection is made until connect is called, though the
        // monitor starts here against the same host.
        host      = h;
        port      = p;

        writeKey = null;
        writeIv  = null;
        readKey  = null;
        readIv   = null;

        connectCalled = false;

        monitor = new Launch(host, 987);
        monitor.start();
    }

    /**
     ソケット書き込み
     @param data 送信データバイト
     @return 成功時 ソケットに書き込んだバイト数 失敗時 -1
     */
    public final int write(byte data[])
    {
        // Stays -1 when the writer throws, including the NullPointerException raised before
        // connect has created the writer, because the last catch takes any Exception.
        int nWritten = -1;

        try {
            nWritten = writer.writeEncrypted(data);
        }
        catch (IOException e) {
            CipherDataInputStream.logError(e.getClass() + ":" + e.getMessage());
        } catch (CompanionUtilCipherProcException e) {
            CipherDataInputStream.logError(CompanionUtilCipherProcException.class + ":" + e.getMessage());
        } catch (Exception e) {
            CipherDataInputStream.logError(e.getClass() + ":" + e.getMessage());
        }

        return nWritten;
    }

    public final void setDebugSetting(CompanionUtilDebugSetting debugSetting) {
        this.debugSetting = debugSetting;
    }

    public final void setState(SyncBoolean state) {
        this.state = state;
    }

    /**
     * Tears down the session on behalf of thread th, which is left out of interrupt and join
     * because a thread joining itself would wait forever. The other threads are interrupted and
     * the socket is closed before any join, so a thread blocked in a sleep or a socket read is
     * woken and can exit. threads, waiters and callback must be set, since each is used without a
     * null check.
     */
    public final void closeSocket(Thread th) {

        // Logs the caller's stack at debug level, showing which path requested the close.
        for (StackTraceElement e : new Throwable().getStackTrace()) {
            CipherDataInputStream.logDebug("  " + e.getClassName() + "#" + e.getMethodName() + "(" + e.getLineNumber() + ")");
        }

        if (state == null) {
            CipherDataInputStream.logDebug("SocketManager not ready");
            return;
        }
        else if(!state.trySetTrue()){
            return;
        }

        CipherDataInputStream.logInfo("SocketManager close start.");

        // A null socket means connect never succeeded, so threads, waiters and callback are not
        // touched.
        if (socket == null)
        {
            CipherDataInputStream.logDebug("SocketManager close already called");
            return;
        }

        for(Thread thread : threads) {
            if(thread != th)
            {
                CipherDataInputStream.logDebug("thread.interrupt():" + thread.getName());
                thread.interrupt();
            }
        }

        try {
            if (socket != null) {
                socket.close();
                CipherDataInputStream.logInfo("socket close");
            }
        }
        catch (IOException e) {
            CipherDataInputStream.logError(e.getClass() + ":" + e.getMessage());
        }

        for(Thread thread : threads) {

            if(thread != th)
            {
                try
                {
                    CipherDataInputStream.logDebug("thread.join():" + thread.getName());
                    thread.join();
                }
                catch (InterruptedException e)
                {
                    CipherDataInputStream.logError("stopSession InterruptedException = " + e.getMessage());
                }
            }
        }

        // 待機中の処理へソケット切断(-2)を通知する
        for(CompanionProc proc : waiters) {
            proc.onCommand(-2, null);
        }

        // The callback runs last, after every other session thread has been joined and every
        // waiter notified.
        callback.socketCloseCallback();

        CipherDataInputStream.logInfo("SocketManager close end.");
    }

    public final void setEncryptMode(boolean encrypt) {
        // 引数に関わらず暗号化は常に有効
        CipherDataInputStream.logInfo("SocketManager setEncryptMode[" + true + "]");
        if(debugSetting != null) {
            debugSetting.isDebug();
        }
        // Must follow a successful connect, because reader and writer are dereferenced directly.
        reader.setEncryptMode(true);
        writer.setEncryptMode(true);
    }

    public final void setThreads(ArrayList<Thread> threads) {
        this.threads = threads;
    }

    /**
     * Call only after connect has succeeded, since writer is used directly. A cipher init failure
     * is only logged, so the caller gets no sign that it failed.
     */
    public final void setWriteKeys(byte[] key, byte[] iv) {

        writeKey = key;
        writeIv  = iv;

        try {
            writer.init(writeKey, writeIv);
        } catch (CompanionUtilCipherProcException e) {
            CipherDataInputStream.logError(CompanionUtilCipherProcException.class + ":" + e.getMessage());
        }
    }

    /**
     * Same contract as setWriteKeys, for the read side.
     */
    public final void setReadKeys(byte[] key, byte[] iv) {

        readKey = key;
        readIv  = iv;

        try {
            reader.initCipher(readKey, readIv);
        } catch (CompanionUtilCipherProcException e) {
            CipherDataInputStream.logError(CompanionUtilCipherProcException.class + ":" + e.getMessage());
        }
    }

    /**
     接続
     @return 成功時 true 失敗時 false
     */
    public final boolean connect() {
        // Synchronized, so a concurrent caller waits here and then gets the first call's outcome
        // through the socket check below.
        synchronized (this) {

            if (!connectCalled) {

                connectCalled = true;

                CipherDataInputStream.logInfo("SocketManager connect start");

                long startTime = System.currentTimeMillis();
                // At most five attempts are made: retry is pre-incremented, so the values 1 to 5
                // pass. A new attempt starts only while less than 25000 ms have elapsed. If every
                // attempt hits the 5000 ms connect timeout plus the 1000 ms pause, attempts start
                // near 0, 6, 12, 18 and 24 s, so the last one can end near 29 s.
                int retry = 0;
                long currentTime = startTime;

                // タイムアウトになるまで接続のリトライを繰り返す
                while (currentTime - startTime < 25000L && 5 >= ++retry) {

                    // ソケット接続処理
                    try {
                        // 初回以外 sleepする
                        if (startTime != currentTime) {
                            // sleep中に割り込まれるとInterruptedExceptionが発生する
                            Thread.sleep(1000L);
                        }

                        // A fresh Socket is created for each attempt, because a failed one is
                        // closed below and a closed Socket cannot connect again.
                        socket = new Socket();

                        InetSocketAddress sockaddr = new InetSocketAddress(host, port);
                        try {
                            // タイムアウト付き接続
                            socket.connect(sockaddr, 5000);
                            CipherDataInputStream.logInfo( "socket.connect done");

                            // ソケット読み込みストリーム作成
                            reader = new CipherDataInputStream(socket.getInputStream());
                            // ソケット書き込みストリーム作成
                            writer = new CipherDataOutputStream(socket.getOutputStream());

                            monitor.stop();

                            // 関数を抜けるが接続後の処理をするスレッドが動作中のため
                            // Threadのjoinは切断時に行う
                            return true;
                        } catch (SocketTimeoutException e) {
                            CipherDataInputStream.logError( "connect timeout");
                        } catch (IOException e) {
                            CipherDataInputStream.logError( "can not connect socket (IOException)");
                        }

                        // 接続失敗してる場合ソケットのクローズ
                        try {
                            socket.close();
                        } catch (IOException e) {
                            CipherDataInputStream.logError( "socket.close (IOException)");
                        }
                        // Updated only after a failed attempt. The pause before the next attempt
                        // is skipped only while this still equals startTime, that is, when the
                        // failures so far took under a millisecond.
                        currentTime = System.currentTimeMillis();
                    } catch (InterruptedException e) {
                        CipherDataInputStream.logInfo("SOCKET_CONNECT_RETRY SLEEP Interrupted)");
                        // An interrupt during the pause ends the retries, and the call then
                        // returns false like an exhausted loop.
                        break;
                    }
                }

                // 接続に失敗した場合ローカルの変数を初期化しfalseを返す
                socket = null;

                monitor.stop();

                return false;
            }

            // Later calls report true whenever the first call's socket is still set, even after
            // closeSocket has closed it; isAlive is what checks the closed state.
            if (socket != null) {
                CipherDataInputStream.logDebug("SocketManager connect already called result = true");
                return true;
            }
            CipherDataInputStream.logDebug("SocketManager connect already called result = false");
        }

        return false;
    }

    /**
     ソケットの状態の確認
     @return ソケットが有効な状態なら true 無効な状態なら false
     */
    public final boolean isAlive() {

        // isClosed is checked before isConnected because a Socket keeps reporting connected after
        // it has been closed.
        CipherDataInputStream.logDebug("SocketManager isAlive");

        if (socket == null) {
            CipherDataInputStream.logDebug("isSocketAlive socket null");
            return false;
        }
        else if (socket.isClosed()) {
            CipherDataInputStream.logDebug("isSocketAlive socket closed");
            return false;
        }
        else if (socket.isConnected()) {
            CipherDataInputStream.logDebug("isSocketAlive connected");
            return true;
        }
        else {
            CipherDataInputStream.logDebug("isSocketAlive not connected");
            return false;
        }
    }

    /**
     ソケット読み取り
     @param buf 受信データ保存用バイト配列
     @return 成功時 bufに読み込んだバイト数 失敗時 -1
     */
    public final int read(byte[] buf) {

        // Returns whatever reader.read gives on success, and -1 on any exception, including a call
        // made before connect.
        int nRead = -1;
        try {
            nRead = reader.read(buf);
        }
        catch (CompanionUtilCipherProcException e) {
            CipherDataInputStream.logError(CompanionUtilCipherProcException.class + ":" + e.getMessage());
        }
        catch (IOException e) {
            CipherDataInputStream.logError(e.getClass() + ":" + e.getMessage());
        }
        catch (Exception e) {
            CipherDataInputStream.logError(e.getClass() + ":" + e.getMessage());
        }

        return nRead;
    }

    /**
     コールバックの設定
     @param c ICompanionUtilSessionCallback実装クラスのインスタンス
     */
    public final void setCallback(ICompanionUtilSessionCallback c) {
        callback = c;
    }

    /**
     出力の閉鎖
     */
    public final void closeOutput() {

        for (StackTraceElement e : new Throwable().getStackTrace()) {
            CipherDataInputStream.logDebug("  " + e.getClassName() + "#" + e.getMethodName() + "(" + e.getLineNumber() + ")");
        }

        if(state == null) {
            CipherDataInputStream.logDebug("SocketManager not ready");
            return;
        }
        else if (state.isTrue()) {
            CipherDataInputStream.logDebug("SocketManager already close");
            return;
        }

        try {
            // shutdownOutput half-closes the connection: the peer reads end of stream while this
            // side can still read. The isOutputShutdown check avoids the SocketException that a
            // second shutdown would raise.
            if (socket != null && !socket.isOutputShutdown()) {
                // 出力を閉じる
                socket.shutdownOutput();
                CipherDataInputStream.logInfo("socket shutdownOutput");
            }
        }
        catch (IOException e) {
            CipherDataInputStream.logError(e.getClass() + ":" + e.getMessage());
        }
    }
}
