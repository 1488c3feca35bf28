/*
 * Runs login and logout as a state machine, moving state on commands through onCommand and on
 * server packets through onPacket. Command 300 sends CHello and waits in state 1. SHello then
 * makes it encrypt clientRandom with the RSA key in publicKeyBytes, send KeySeed, set the
 * transport keys from seed and clientRandom, turn on encryption and send the login request, then
 * wait in state 2. The login result moves it to state 3 and enables the other processors in
 * children, while bye disables them and returns to 0. Write and encryption failures during login
 * report 2051 and return to state 0, the only state command 300 accepts.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * LoginProcessor.java: This class has the methods of login process.
 * States: 0 idle, 1 waiting for SHello, 2 waiting for login result, 3 logged in,
 * 4 waiting for logout result, 5 logged out.
 */
public final class LoginProcessor extends CompanionProc {

    /**
     * Server public key (X.509 encoded): the console stand-in's, stubs/console-key.pub.
     */
    public static final byte[] publicKeyBytes = {
            (byte) 0x30, (byte) 0x82, (byte) 0x01, (byte) 0x22, (byte) 0x30, (byte) 0x0d, (byte) 0x06, (byte) 0x09, (byte) 0x2a, (byte) 0x86, (byte) 0x48, (byte) 0x86,
            (byte) 0xf7, (byte) 0x0d, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x05, (byte) 0x00, (byte) 0x03, (byte) 0x82, (byte) 0x01, (byte) 0x0f, (byte) 0x00,
            (byte) 0x30, (byte) 0x82, (byte) 0x01, (byte) 0x0a, (byte) 0x02, (byte) 0x82, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0xd9, (byte) 0x4a, (byte) 0x68,
            (byte) 0xd3, (byte) 0x1b, (byte) 0xdc, (byte) 0x70, (byte) 0xbd, (byte) 0x98, (byte) 0xf3, (byte) 0x70, (byte) 0xb4, (byte) 0xf9, (byte) 0xb3, (byte) 0xb1,
            (byte) 0x46, (byte) 0xf6, (byte) 0xf4, (byte) 0x4f, (byte) 0xee, (byte) 0x35, (byte) 0x84, (byte) 0x24, (byte) 0xa8, (byte) 0xde, (byte) 0x8c, (byte) 0x92,
            (byte) 0xc2, (byte) 0x39, (byte) 0x6f, (byte) 0x16, (byte) 0x60, (byte) 0x5a, (byte) 0x50, (byte) 0xa8, (byte) 0xfb, (byte) 0x89, (byte) 0x55, (byte) 0x7d,
            (byte) 0xfd, (byte) 0x80, (byte) 0x4a, (byte) 0x6c, (byte) 0x0d, (byte) 0x50, (byte) 0xfc, (byte) 0xb6, (byte) 0x07, (byte) 0x82, (byte) 0x4d, (byte) 0x5c,
            (byte) 0x7e, (byte) 0x01, (byte) 0xbb, (byte) 0xac, (byte) 0x0c, (byte) 0x35, (byte) 0x3d, (byte) 0xaf, (byte) 0x69, (byte) 0x0c, (byte) 0xa3, (byte) 0xd7,
            (byte) 0x74, (byte) 0xa6, (byte) 0x43, (byte) 0x50, (byte) 0x2a, (byte) 0x54, (byte) 0xcc, (byte) 0x46, (byte) 0x91, (byte) 0xe6, (byte) 0x86, (byte) 0x61,
            (byte) 0xfb, (byte) 0xd5, (byte) 0x98, (byte) 0x92, (byte) 0x97, (byte) 0x1a, (byte) 0x12, (byte) 0x74, (byte) 0xa7, (byte) 0x9f, (byte) 0xfd, (byte) 0xbc,
            (byte) 0xfa, (byte) 0x07, (byte) 0xa5, (byte) 0xc7, (byte) 0xe9, (byte) 0xaf, (byte) 0x63, (byte) 0xb4, (byte) 0xa7, (byte) 0x86, (byte) 0xc7, (byte) 0x80,
            (byte) 0x8b, (byte) 0x47, (byte) 0x11, (byte) 0x1f, (byte) 0xef, (byte) 0x1c, (byte) 0x6e, (byte) 0x0d, (byte) 0x70, (byte) 0xfa, (byte) 0x30, (byte) 0x60,
            (byte) 0x5b, (byte) 0x3a, (byte) 0xca, (byte) 0xe4, (byte) 0x4c, (byte) 0x7c, (byte) 0xb2, (byte) 0xed, (byte) 0xcf, (byte) 0xa4, (byte) 0x2d, (byte) 0x9e,
            (byte) 0x3c, (byte) 0x14, (byte) 0x77, (byte) 0xd4, (byte) 0x56, (byte) 0x52, (byte) 0xce, (byte) 0xcb, (byte) 0x31, (byte) 0x9e, (byte) 0xf2, (byte) 0xf5,
            (byte) 0x1b, (byte) 0x8d, (byte) 0x4f, (byte) 0x88, (byte) 0x86, (byte) 0xb2, (byte) 0x77, (byte) 0x96, (byte) 0x38, (byte) 0xff, (byte) 0xb0, (byte) 0x05,
            (byte) 0x5f, (byte) 0x18, (byte) 0xdf, (byte) 0x1f, (byte) 0x65, (byte) 0x7a, (byte) 0x1c, (byte) 0x28, (byte) 0x5f, (byte) 0xe5, (byte) 0x6e, (byte) 0x23,
            (byte) 0xd7, (byte) 0x7c, (byte) 0xf3, (byte) 0x57, (byte) 0x07, (byte) 0x81, (byte) 0x8b, (byte) 0x95, (byte) 0xe8, (byte) 0x19, (byte) 0x77, (byte) 0x3b,
            (byte) 0x1b, (byte) 0x58, (byte) 0x26, (byte) 0xad, (byte) 0x20, (byte) 0x56, (byte) 0x03, (byte) 0x0b, (byte) 0x9b, (byte) 0x87, (byte) 0x82, (byte) 0x18,
            (byte) 0x01, (byte) 0x43, (byte) 0x69, (byte) 0xac, (byte) 0x61, (byte) 0x3a, (byte) 0x4e, (byte) 0xde, (byte) 0xd2, (byte) 0xe4, (byte) 0x54, (byte) 0x7c,
            (byte) 0xf1, (byte) 0xb7, (byte) 0xef, (byte) 0xfe, (byte) 0x9c, (byte) 0xeb, (byte) 0x0d, (byte) 0x11, (byte) 0x28, (byte) 0x0a, (byte) 0x67, (byte) 0xa5,
            (byte) 0x2b, (byte) 0x58, (byte) 0x05, (byte) 0x81, (byte) 0x35, (byte) 0x6b, (byte) 0xc0, (byte) 0x82, (byte) 0x47, (byte) 0x02, (byte) 0x3a, (byte) 0x23,
            (byte) 0x8b, (byte) 0x10, (byte) 0xe8, (byte) 0x79, (byte) 0xc5, (byte) 0x17, (byte) 0xca, (byte) 0x45, (byte) 0xed, (byte) 0xcb, (byte) 0x1b, (byte) 0x06,
            (byte) 0x17, (byte) 0x8b, (byte) 0x53, (byte) 0x9b, (byte) 0x49, (byte) 0x24, (byte) 0xaa, (byte) 0x27, (byte) 0xda, (byte) 0x12, (byte) 0x46, (byte) 0x4d,
            (byte) 0x0e, (byte) 0xa8, (byte) 0x58, (byte) 0x2d, (byte) 0xc5, (byte) 0xaa, (byte) 0x96, (byte) 0x60, (byte) 0x8b, (byte) 0xcf, (byte) 0x76, (byte) 0x99,
            (byte) 0x29, (byte) 0x02, (byte) 0x03, (byte) 0x01, (byte) 0x00, (byte) 0x01
    };

    /**
     * Protocol version.
     */
    public int protocolVersion = 131072;

    /**
     * Seed.
     */
    public final byte[] seed = new byte[16];

    /**
     * Client random.
     */
    public final byte[] clientRandom = new byte[16];

    /**
     * Constructor of LoginProcessor class.
     */
    public LoginProcessor() {
        // Starts as a 16-byte array so that the catch has a buffer to fill: if randomBytes throws,
        // the assignment never happens and SecureRandom fills this same array instead.
        byte[] rand = new byte[16];
        try {
            rand = CompanionUtilRandom.randomBytes(16);
        } catch (Exception e) {
            new SecureRandom().nextBytes(rand);
        }
        // Copies rand.length bytes, so clientRandom is fully written only when randomBytes returns
        // 16 bytes. This class writes clientRandom nowhere else, so each login from this instance
        // reuses the value.
        System.arraycopy(rand, 0, this.clientRandom, 0, rand.length);
    }

    /*
     * (Non Javadoc)
     * @see com.ralverio.companionutil.CompanionProc#onPacket(
     * com.ralverio.companionutil.CompanionUtilPacket)
     */
    @Override
    public final void onPacket(final CompanionUtilPacket packet) {
        try {
            // Each case acts only in the state that expects its packet; a packet arriving in any
            // other state falls through to break and is ignored without logging.
            switch (packet.getID()) {
            case 1868784496: /* 共通鍵交換 (SHello) */
                // SHello counts only while waiting after CHello, and the cast relies on packets
                // with this ID being CompanionUtilPacketSHello objects.
                if (this.state == 1) {
                    final CompanionUtilPacketSHello packetSHello = (CompanionUtilPacketSHello) packet;
                    /* PacketSHelloの受信結果を判定 */
                    int result = packetSHello.getResult();
                    // A nonzero result is handed on unchanged as the login result, unlike the 2051
                    // used for local failures. This is the only failure path in this class that
                    // also closes the socket.
                    if (result != 0) {
                        CipherDataInputStream.logError("shello error: " + result);
                        this.state = 0;
                        this.callback.loginResultCallback(new CompanionUtilPacketLoginResult(result, 0));
                        this.transport.closeSocket(Thread.currentThread());
                        /* 失敗時は覚えてしまわない */
                        break;
                    }
                    /* packetSHelloのseedをwriteKey, readKeyとして用いる */
                    packetSHello.getSeed().get(this.seed);
                    // pubKey ends up holding the RSA ciphertext of clientRandom, not a key; its
                    // length equals the key's modulus size in bytes.
                    byte[] pubKey = null;
                    try {
                        byte[] ary = this.clientRandom;
                        KeyFactory kf = KeyFactory.getInstance("RSA");
                        // publicKeyBytes is parsed again on every SHello, and a parse failure
                        // lands in the same catch as an encryption failure.
                        PublicKey pk = kf.generatePublic(new X509EncodedKeySpec(publicKeyBytes));
                        Cipher ci = null;
                        // OAEP padding adds random bytes, so the ciphertext differs on each login
                        // even though clientRandom stays the same.
                        ci = Cipher.getInstance("RSA/ECB/OAEPPadding");
                        ci.init(Cipher.ENCRYPT_MODE, pk);
                        pubKey = ci.doFinal(ary);
                    } catch (Exception e) {
                        CipherDataInputStream.logError(e.getClass() + ":" + e.getMessage());
                        // break leaves the switch here, so no KeySeed is sent and no keys are set.
                        this.callback.loginResultCallback(new CompanionUtilPacketLoginResult(2051, 0));
                        this.state = 0;
                        break;
                    }
                    /* 暗号化したクライアント乱数をPacketKeyseedのbodyに */
                    final ByteBuffer keybuf = ByteBuffer.allocate(pubKey.length);
                    keybuf.put(pubKey);
                    // clear() resets position to 0 with the limit at capacity. Because each buffer
                    // is exactly filled by its put, both are then readable from their first byte.
                    // Without clear(), position would sit at the end and nothing would remain to
                    // read.
                    keybuf.clear();
                    final ByteBuffer seedbuf = ByteBuffer.allocate(16);
                    seedbuf.put(this.seed);
                    seedbuf.clear();
                    // KeySeed carries the encrypted client random together with the seed just
                    // received from SHello.
                    final CompanionUtilPacket packetKeyseed = new PacketKeySeed(keybuf, seedbuf);
                    // A write result of 0 or less counts as failure here and at each other checked
                    // write in this class.
                    if (this.transport.write(packetKeyseed.getByte()) <= 0) {
                        this.callback.loginResultCallback(new CompanionUtilPacketLoginResult(2051,
                                0));
                        this.state = 0;
                        break;
                    }
                    /* 共通鍵設定 */
                    this.transport.setWriteKeys(this.seed, this.clientRandom);
                    // Both directions get their keys from the same two inputs, seed and
                    // clientRandom. These calls come after the KeySeed write and before the login
                    // request write, so only the login request goes out after encrypt mode is
                    // switched on.
                    this.transport.setReadKeys(this.seed, this.clientRandom);
                    /* 共通鍵以降、暗号化モードon */
                    this.transport.setEncryptMode(true);
                    /* StatusProcessorに開始を通知 */
                    for (CompanionProc comp : this.children) {
                        // Command 0 enables the StatusProcessor only if it was at -1. This lets
                        // its periodic status sends start right after key setup, before any login
                        // result, and break stops at the first match.
                        if (comp instanceof StatusProcessor) {
                            comp.onCommand(0, null);
                            break;
                        }
                    }
                    /* PacketLoginRequest送信 */
                    CompanionUtilStoreApplicationInfo util = CompanionUtilStoreApplicationInfo.getInstance();
                    CompanionUtilStoreAccount store = CompanionUtilStoreAccount.getInstance();
                    String accountId = "";
                    // Bit 4 of the info value chooses which stored account id is sent. Info 0x12
                    // gives (0x12 >>> 4) & 1 = 1, so getAccountId is used; info 0x0F or 0x20 gives
                    // 0, so getmAccountId is used. Command 303 repeats the same choice.
                    if (((util.getInfo() >>> 4) & 0x01) > 0) {
                        accountId = store.getAccountId();
                    } else {
                        accountId = store.getmAccountId();
                    }
                    // The request reads both stores at send time, so it carries whatever account
                    // id, pass code and PIN code they hold at that moment.
                    final CompanionUtilPacket packetLoginRequest = new CompanionUtilPacketLoginRequest(
                            util.getInfo(),
                            accountId, util.getName(),
                            util.getOsVersion(), util.getModelName(), store.getPassCode(), store.getPinCode());
                    if (this.transport.write(packetLoginRequest.getByte()) <= 0) {
                        this.callback.loginResultCallback(new CompanionUtilPacketLoginResult(2051,
                                0));
                        this.state = 0;
                        break;
                    }
                    CipherDataInputStream.logInfo("packetLoginRequest send");
                    this.state = 2;
                }
                break;
            case 7: /* login result */
                if (this.state == 2) {
                    final CompanionUtilPacketLoginResult packetLoginResult = (CompanionUtilPacketLoginResult) packet;
                    CipherDataInputStream.logInfo("STATE_WAIT_LOGIN_RESULT[" + packetLoginResult.getResult() + "]");
                    this.callback.loginResultCallback(packetLoginResult);
                    // State 3 is entered whatever the result value, so commands 303 and 304 accept
                    // requests afterwards either way.
                    this.state = 3;
                    /*
                     * コマンド処理再開
                     */
                    for (CompanionProc comp : this.children) {
                        // Command 0 enables every other child that is at -1. The check skips this
                        // processor in case children contains it.
                        if (comp != this) {
                            comp.onCommand(0, null);
                        }
                    }
                    // Companion info is sent only after a zero result. If that write fails,
                    // handling just ends, with no callback and state left at 3.
                    if (packetLoginResult.getResult() == 0) {
                        final CompanionUtilStoreApplicationInfo util = CompanionUtilStoreApplicationInfo.getInstance();
                        final CompanionUtilPacket packetCompanionInfo = new PacketCompanionInfo(
                                util.getPackageName(),
                                util.getAppVersion());
                        if (this.transport.write(packetCompanionInfo.getByte()) <= 0) {
                            break;
                        }
                    }
                }
                break;
            case 35: /* logout result */
                // Once state 5 is reached, no packet and no socket close moves it. Within this
                // class only command 301 returns it to 0, after which command 300 can log in
                // again.
                if (this.state == 4) {
                    final CompanionUtilPacketLogoutResult packetLogoutResult = (CompanionUtilPacketLogoutResult) packet;
                    CipherDataInputStream.logInfo("STATE_WAIT_LOGOUT_RESULT[" + packetLogoutResult.getResult() + "]");
                    this.callback.logoutResultCallback(packetLogoutResult);
                    /* これ以上待ち受けもなにもないのだ */
                    this.state = 5;
                }
                break;
            default:
                break;
            }
        } catch (CompanionUtilPacketCreateException cupe) {
            // A packet build failure during SHello handling reports 2051 and resets to idle.
            CipherDataInputStream.logWarn(CompanionUtilPacketCreateException.class + ":" + cupe.getMessage());
            // Only a failure while still in state 1 is reported. A build failure after state 3 has
            // been set, such as for companion info, is only logged.
            if (this.state == 1) {
                this.callback.loginResultCallback(new CompanionUtilPacketLoginResult(2051, 0));
                this.state = 0;
            }
        }
    }

    /*
     * (Non Javadoc)
     * @see com.ralverio.companionutil.CompanionProc#onCommand(int, java.lang.Object)
     */
    @Override
    public final void onCommand(final int command, final Object data) {
        // Each case acts only in the states it checks, except 302, which applies in any state, and
        // 304, which answers a logout result of 2051 in any state other than 3.
        switch (command) {
        case 302: /* set version */
            // data must be an Integer. It takes effect at the next command 300, because CHello
            // reads protocolVersion when it is built, so it must be set before login starts.
            this.protocolVersion = ((Integer) data).intValue();
            CipherDataInputStream.logInfo("ProcLogin COMMAND_SET_VERSION:" + this.protocolVersion);
            break;
        case 300: /* start login */
            // Only the idle state starts a login; a repeated 300 while a login is under way or
            // complete is ignored.
            if (this.state == 0) {
                /*
                 * PacketCHello送信
                 */
                try {
                    // CHello carries a copy of seed as it is at this moment; on a repeated login
                    // that is the seed stored by the previous SHello. clear() makes the copy
                    // readable from its first byte.
                    final ByteBuffer buf = ByteBuffer.allocate(16);
                    buf.put(this.seed);
                    buf.clear();
                    final CompanionUtilPacket packetCHello = new CompanionUtilPacketCHello(this.protocolVersion, buf);
                    if (this.transport.write(packetCHello.getByte()) > 0) {
                        CipherDataInputStream.logInfo("packetCHello send");
                        this.state = 1;
                    } else {
                        this.callback.loginResultCallback(new CompanionUtilPacketLoginResult(2051, 0));
                        this.state = 0;
                    }
                } catch (CompanionUtilPacketCreateException cupe) {
                    // A build failure is only logged: no callback is made and state stays 0.
                    CipherDataInputStream.logError("ProcLogin COMMAND_START_LOGIN exception");
                }
            }
            break;
        case 304: /* start logout */
            /* ログイン済みのとき処理する */
            if (this.state == 3) {
                /*
                 * PacketLogoutRequest送信
                 */
                final CompanionUtilPacket packetLogoutRequest = new CompanionUtilPacketLogoutRequest();
                // A failed logout write leaves the state at 3 and makes no callback. State 4 is
                // set before the write, so that a result arriving at once finds it.
                this.state = 4;
                if (this.transport.write(packetLogoutRequest.getByte()) <= 0) {
                    this.state = 3;
                    break;
                }
            } else {
                // Outside state 3 no request is sent and a logout result of 2051 is reported at
                // once, including while a logout is already pending in state 4.
                this.callback.logoutResultCallback(new CompanionUtilPacketLogoutResult(2051));
            }
            break;
        case -2: /* socket close */
            /* 共有鍵合意前にソケットクローズされた場合 */
            if (this.state == 1 || this.state == 2) {
                // A close while waiting for SHello or for the login result fails the login with
                // 2051. Returning to state 0 lets a new command 300 start over.
                this.callback.loginResultCallback(new CompanionUtilPacketLoginResult(2051, 0));
                /* 状態初期化 */
                this.state = 0;
            } else if (this.state == 4) {
                // A close while waiting for the logout result fails the logout. In states 3 and 5
                // a close changes nothing here.
                this.callback.logoutResultCallback(new CompanionUtilPacketLogoutResult(2051));
                /* 状態初期化 */
                this.state = 0;
            }
            break;
        case 301: /* bye */
            // Any non-idle state sends bye, including state 5 after logout; in state 0 the command
            // is ignored.
            if (this.state != 0) {
                /* packetBye 送信 */
                CipherDataInputStream.logInfo("COMMAND_BYE:" + this.state);
                final CompanionUtilPacket packetBye = new CompanionUtilPacketBye();
                // The write result is not checked: state returns to 0 and the children are
                // disabled whether or not bye was sent.
                this.transport.write(packetBye.getByte());
                CipherDataInputStream.logInfo("packetBye send");
                /* 子供向け */
                for (CompanionProc comp : this.children) {
                    if (comp != this) {
                        // Command -1 disables every other child, undoing the enable sent on the
                        // login result.
                        comp.onCommand(-1, null);
                    }
                }
                this.state = 0;
            }
            break;
        case 303: /* check store */
            /* ログイン済みのとき処理する */
            if (this.state == 3) {
                /*
                 * PacketLoginRequest再送
                 */
                try {
                    /* PacketLoginRequest送信 */
                    CompanionUtilStoreApplicationInfo util = CompanionUtilStoreApplicationInfo.getInstance();
                    // Builds the request exactly as after SHello, including the bit 4 account
                    // choice, and sends it after encrypt mode was switched on during the
                    // handshake.
                    CompanionUtilStoreAccount store = CompanionUtilStoreAccount.getInstance();
                    String accountId = "";
                    if (((util.getInfo() >>> 4) & 0x01) > 0) {
                        accountId = store.getAccountId();
                    } else {
                        accountId = store.getmAccountId();
                    }
                    final CompanionUtilPacket packetLoginRequest = new CompanionUtilPacketLoginRequest(
                            util.getInfo(), accountId, util.getName(), util.getOsVersion(),
                            util.getModelName(), store.getPassCode(), store.getPinCode());
                    // Returning to state 2 means the next login result repeats the state-3 steps,
                    // including enabling children and sending companion info on success. It is
                    // set before the write, so that a result arriving at once finds it.
                    this.state = 2;
                    if (this.transport.write(packetLoginRequest.getByte()) <= 0) {
                        this.state = 3;
                        break;
                    }
                    CipherDataInputStream.logInfo("packetLoginRequest send (retry)");
                } catch (CompanionUtilPacketCreateException cupe) {
                    CipherDataInputStream.logWarn(CompanionUtilPacketCreateException.class + ":" + cupe.getMessage());
                    // A build failure resets state to 0 from whichever of 3 or 2 it was in,
                    // whereas a failed write only restores state 3.
                    this.callback.loginResultCallback(new CompanionUtilPacketLoginResult(2051, 0));
                    this.state = 0;
                }
            }
            break;
        default:
            break;
        }
    }

}
