/*
 * Sends a fixed UDP datagram to one host on port 987 every two seconds from a background thread
 * until stop is called. start opens the socket with a one-second timeout and starts the thread.
 * stop raises the volatile flag, waits for the thread to end and closes the socket. The thread
 * reads host, port and socket through the outer object's getters.
 */
package com.ralverio.companionutil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/*
 * Launchパケット送信サービスクラス<br>
 */
public class Launch {
	
	/*
	 * Launchパケット送信用スレッド<br>
	 */
	public LaunchSendThread sender;
	
	/*
	 * 送信先IPアドレス<br>
	 */
	public String host;
	
	/*
	 * 送信先ポート番号<br>
	 */
	public int port;
	
	/*
	 * 通信用ソケット<br>
	 */
	public DatagramSocket socket;
	
	/*
	 * スレッド終了要求時にtrueへ設定され、送信スレッドを終了するフラグ<br>
	 */
	public volatile boolean stopRequested;

	/**
	 * コンストラクタ。<br>
	 * @param hostName アドレス
	 * @param portNum ポート(使用せず、987固定)
	 */
	public Launch(String hostName,int portNum) {
		
		CipherDataInputStream.logVerbose("Call Launch constructor");

		stopRequested = false;
		sender = null;
		socket = null;
		host = hostName;
		// The portNum argument is ignored; every instance sends to port 987.
		port = 987;
	}
	
	boolean isStopRequested(){
		return stopRequested;
	}
	
	/**
	 * 通信先ホストの取得<br>
	 * @return
	 * 通信先ホスト
	 */
	protected String getHost(){
		return this.host;
	}
	
	/**
	 * ポートの取得<br>
	 * @return
	 * ポート
	 */
	protected int getPort(){
		return this.port;
	}
	
	/**
	 * 通信用ソケットの取得<br>
	 * @return
	 * 通信用ソケット
	 */
	protected DatagramSocket getSocket(){
		return this.socket;
	}
	
	/**
	 * Launch送信の開始<br>
	 */
	public final void start() {
		
		try{
			this.socket = new DatagramSocket();
			this.socket.setSoTimeout(1000);
			
		}catch(SocketException e){
			// A socket failure is only logged; the sender thread is started regardless.
			CipherDataInputStream.logDebug("startLaunch Exception[" + e.getClass() + "]");
		}
		
		// Cleared before the thread starts, so a restart after stop loops again.
		this.stopRequested = false;
		this.sender = new LaunchSendThread();
		this.sender.start();
	}
	
	/**
	 * Launch送信終了<br>
	 */
	public final void stop() {
		
		// 送信スレッド停止要求
		this.stopRequested = true;
		try {
			// join may wait up to about two seconds, since the loop checks the flag only between
			// its two-second sleeps.
			this.sender.join();
			
		} catch (InterruptedException e) {
		}
		
		// ソケットクローズ
		if( this.socket != null ){
			// The thread also closes the socket on exit; closing an already closed DatagramSocket
			// has no effect.
			this.socket.close();
		}
	}
	
	/**
	 * Launchパケットの送信スレッド<br>
	 */
	final class LaunchSendThread extends
			Thread {
		/**
		 * スレッド処理。<br>
		 * 停止要求があるまでLaunchパケットを2秒ごとに送信する
		 */
		@Override
		public final void run() {

			try {
				InetAddress target = null;

				while (!isStopRequested()) {

					// パケット生成
					byte[] sendData = {0x4c,0x41,0x55,0x4e,0x43,0x48,0x20,0x2a,0x20,0x48,0x54,0x54,0x50,0x2f,0x31,0x2e,0x31,0x0a,0x64,0x65,0x76,0x69,0x63,0x65,0x2d,0x64,0x69,0x73,0x63,0x6f,0x76,0x65,0x72,0x79,0x2d,0x70,0x72,0x6f,0x74,0x6f,0x63,0x6f,0x6c,0x2d,0x76,0x65,0x72,0x73,0x69,0x6f,0x6e,0x3a,0x30,0x30,0x30,0x32,0x30,0x30,0x32,0x30,0x0a};
					
					//送信データ作成
			        target = InetAddress.getByName(getHost());
			        // The host name is looked up again on every round.
			        DatagramPacket send_dp = new DatagramPacket(sendData, sendData.length, target, getPort());

			        //データの送信-----------------------------------
			        getSocket().send(send_dp);

			        Thread.sleep(2000);
				}


			} catch (Exception e) {
				// Any exception, including an unknown host, a send error or an interrupted sleep,
				// ends the loop for good; only the exception's class is logged.
				CipherDataInputStream.logError("LaunchSendThread.run() " + e.getClass());

			}

			if (getSocket() != null) {
				getSocket().close();
			}
		}
	}
}
