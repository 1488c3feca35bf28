package com.ralverio.companionutil;

import android.util.Base64;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * UDP broadcast protocol.
 */
public class CompanionUtilDiscovery {

    /** Interface for receiving server information */
    public ICompanionUtilDiscoveryCallback callback;

    /** Search Mode (0: normal, 1: strict) */
    public int searchMode = 0;

    /** True when the UDP reception is stopped. */
    public volatile boolean stopped = false;

    /** UDP socket. */
    public DatagramSocket socket = null;

    /** UDP receive thread. */
    public ReceiveThread receiveThread = null;

    /** UDP send thread. */
    public SendThread sendThread = null;

    /** Emulator flag */
    public boolean isEmulator = false;

    /** If non-null, only devices with a host-name field containing this string are reported */
    public String hostNameFilter = null;

    /** Broadcast address to which we send UDP packets */
    public InetAddress broadcastAddress = null;

    /**
     * Title IDs that can be connected to; matched against the first 9 characters
     *  of the running title ID reported by the device
     */
    public List<String> connectableTitleIds = null;

    /** If no packet is received from a server for this number of transmissions, delete it from the server list */
    public final ConcurrentHashMap<String, Integer> serverTimeouts = new ConcurrentHashMap<String, Integer>();

    /** Server data */
    public final ConcurrentHashMap<String, CompanionUtilServerData> mServerDataMap = new ConcurrentHashMap<String, CompanionUtilServerData>();

    /** Time the search was started (or strict mode was set) */
    public long searchStartTime = 0;

    /** Broadcast address given explicitly for the emulator */
    public String broadcastAddressText = null;

    /**
     * Timeout value is 10 seconds in normal search mode
     * Timeout value is 3 minutes in strict search mode
     */
    public final int getTimeoutValue() {
        int timeoutVal = 10;

        // Any mode other than 1 falls back to the 10-round normal timeout.
        if (searchMode != 0 && searchMode == 1) {
            timeoutVal = 180;
        }

        return timeoutVal;
    }

    /**
     * Constructor
     *
     * @param isEmulator
     *  Emulator indicator
     * @param address
     *  Broadcast address
     */
    public CompanionUtilDiscovery(boolean isEmulator, String address) {
        this.isEmulator = isEmulator;
        broadcastAddressText = address;
        CipherDataInputStream.logVerbose("######### isEmulator " + isEmulator);
        CipherDataInputStream.logVerbose("######### broadcastAddress " + address);
    }

    /**
     * Obtain and save the BroadCast address of WiFi valid state
     *
     * @return
     *  false : Acquisition failed
     */
    public final boolean resolveBroadcastAddress() {
        CipherDataInputStream.logVerbose("---getBroadCastAddress start----------------------");

        String wifiIpAddress = null;
        String wifiBroadcastAddress = null;

        try {
            // The callback may return "ip,broadcast". Without a comma the whole string is taken as
            // the IP and no broadcast address is known yet.
            String addr = callback.getWifiIpAddress();
            wifiIpAddress = addr;
            if (addr != null && addr.contains(",")) {
                String[] s = addr.split(",");
                wifiIpAddress = s[0];
                wifiBroadcastAddress = s[1];
            }
            CipherDataInputStream.logDebug("wifiIpAddress = " + wifiIpAddress + ", wifiBroadcast=" + wifiBroadcastAddress);
            // This cleared value must be set again below, so a value left from an earlier search
            // is never reused.
            broadcastAddress = null;

            if (wifiBroadcastAddress != null) {
                broadcastAddress = InetAddress.getByName(wifiBroadcastAddress);
            }

            // NetworkInterface.getNetworkInterfaces() may fail on some Android versions;
            // the Wi-Fi broadcast address obtained above is used in that case.
            Enumeration<NetworkInterface> netIfs = null;
            try {
                netIfs = NetworkInterface.getNetworkInterfaces();
            } catch (java.net.SocketException e) {
                if (wifiBroadcastAddress != null) {
                    CipherDataInputStream.logInfo("Android Issue 34022, use wifiBroadCastAddress");
                } else {
                    CipherDataInputStream.logError("Android Issue 34022, No wifiBroadCastAddress");
                }
            }

            if (netIfs != null) {
                for (; netIfs.hasMoreElements(); ) {
                    NetworkInterface netIf    = netIfs.nextElement();
                    Enumeration<InetAddress> addrEnum = netIf.getInetAddresses();

                    // get LinkAddress of the interface.
                    List<InterfaceAddress> interfaceAddresses = netIf.getInterfaceAddresses();
                    InetAddress interfaceAddress = null;
                    for (int i = 0; i < interfaceAddresses.size(); i++) {
                        // When an interface has several broadcast addresses, the last one in the
                        // list is kept.
                        if (interfaceAddresses.get(i).getBroadcast() != null) {
                            interfaceAddress = interfaceAddresses.get(i).getBroadcast();
                        }
                    }

                    // ignore interface with no broadcast address.
                    if (interfaceAddress == null) {
                        CipherDataInputStream.logDebug(netIf.getDisplayName() + " Broadcast:null");
                        continue;
                    }

                    for ( ; addrEnum.hasMoreElements(); ) {
                        InetAddress inetAddress = addrEnum.nextElement();
                        if (inetAddress instanceof Inet4Address) {
                            String addrStr = inetAddress.getHostAddress();
                            CipherDataInputStream.logVerbose(netIf.getDisplayName() + " Broadcast:" + interfaceAddress.getHostAddress() + " addr:" + addrStr);

                            if ("127.0.0.1".equals(addrStr) == false) {
                                // if we have no supplied WiFI IP Address, then just take the most recent entry.
                                if (wifiIpAddress == null || wifiIpAddress.equals(addrStr)) {
                                    broadcastAddress = interfaceAddress;
                                }
                            }
                        }
                    }
                }
            }

            // If an address is given explicitly for the emulator, use it in preference
            // of the Broadcast value we may have picked up from NetworkInterface.getNetworkInterfaces() above.
            if (isEmulator == true && broadcastAddressText != null && broadcastAddressText.equals("") == false) {
                broadcastAddress = InetAddress.getByName(broadcastAddressText);
            }

            if (broadcastAddress == null) {
                CipherDataInputStream.logError("Can not find BroadCastAddress");
                return false;
            }

        } catch (UnknownHostException uhe) {
            // After a failed name lookup only an address found by the interface scan can be used.
            CipherDataInputStream.logError("UnknownHostException : BroadCastAddress getByName");
            return broadcastAddress != null;
        }

        CipherDataInputStream.logVerbose("---getBroadCastAddress end------------------------");

        return true;
    }

    /**
     * Obtaining of HTTP status
     *
     * @param response
     *  UDP response
     * @return
     *  Status above
     * 0 : Unknown
     * 1 : Ready
     * 2 : Standby in use
     */
    public int getStatus(String response) {
        int retVal = 0;

        // The response must contain "HTTP/1.1" followed by a line break. Otherwise searchItem
        // returns null, trim() throws, and the receiving loop discards the packet.
        String status = searchItem(response, "HTTP/1.1").trim();
        if (status.contains("200")) {
            // OK (Ready status)
            retVal = 1;
        } else if (status.contains("620")) {
            // Temporarily unavailable (In use status)
            retVal = 2;
        } else {
            if (status.contains("OK")) {
                retVal = 1;
            }
        }

        return retVal;
    }

    /**
     * Check if UDP search is running.
     *
     * @return
     * false: Stopped
     */
    public synchronized boolean isDiscovery() {
        return socket != null;
    }

    /**
     * Extract the string specified by key from the UDP response.
     *
     * @param response
     *  UDP response
     * @param key
     *  Search key
     * @return
     *  Search result character string
     */
    public String searchItem(String response, String key) {
        String retVal = null;

        if (response.contains(key)) {
            // The value starts right after the key, so a leading space is kept, e.g. "HTTP/1.1 200
            // OK\r\n" gives " 200 OK".
            String val = response.substring(response.indexOf(key) + key.length());
            if (val.indexOf('\n') >= 0) {
                retVal = val.substring(0, val.indexOf('\n'));
            }
            // A '\r' anywhere in the rest of the response replaces the cut made at '\n'. A value
            // with neither terminator after it returns null.
            if (val.indexOf('\r') >= 0) {
                retVal = val.substring(0, val.indexOf('\r'));
            }
        }

        return retVal;
    }

    /**
     * Receiving of UDP packets.
     *
     */
    final class ReceiveThread extends Thread {
        public CompanionUtilDiscovery owner = CompanionUtilDiscovery.this;

        @Override
        public final void run() {
            byte[] buffer = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            while (owner.stopped == false) {
                try {
                    // receive() shrinks the packet length to the size of the last datagram.
                    // Resetting the data restores the full 1024-byte capacity; datagrams longer
                    // than that are truncated.
                    packet.setData(buffer);

                    // Receive a packet from the search target
                    owner.socket.receive(packet);

                    if (Log2.getInstance().isLoggable(2) == true) {
                        byte packetData[] = packet.getData();
                        int packetLength = packet.getLength();
                        CipherDataInputStream.logVerbose("packetLength:" + packetLength);
                        for (int i = 0 ; i < packetLength ; i++) {
                            System.out.print(String.format(Locale.ENGLISH, "%02x ", packetData[i]));
                            if (i % 8 == 7) {
                                CipherDataInputStream.logVerbose("");
                            }
                        }
                        CipherDataInputStream.logVerbose("");
                        CipherDataInputStream.logVerbose("----------------------------");
                    }

                    long nowTime = System.currentTimeMillis();

                    String sourceAddress = packet.getAddress().getHostAddress();
                    String response = new String(packet.getData(), 0, packet.getLength(),"UTF-8");

                    CipherDataInputStream.logVerbose(response);

                    String serverName = searchItem(response, "host-name:");
                    String deviceId = searchItem(response, "host-id:");

                    try {
                        // The device ID is AES encrypted and Base64 encoded
                        // Generate secret key
                        String secretBaseStr = "AES_KEY_16_BYTES" + "AES_IV__16_BYTES";
                        SecretKeySpec secretKey = new SecretKeySpec(
                                secretBaseStr.substring(0, 16).getBytes(("UTF-8")), "AES");
                        IvParameterSpec ivParameterSpec = new IvParameterSpec(
                                secretBaseStr.substring(16, 32).getBytes("UTF-8"));
                        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
                        // The key is the first 16 characters of secretBaseStr and the IV the next
                        // 16. Both are fixed, so a given host-id always encrypts to the same
                        // Base64 text. That keeps the deviceId map keys stable across packets from
                        // one device.
                        byte[] b = cipher.doFinal(deviceId.getBytes("UTF-8"));
                        deviceId = Base64.encodeToString(b, android.util.Base64.NO_WRAP);
                    } catch (Exception e) {
                        CipherDataInputStream.logError("encrypt error " + e.getClass().getSimpleName() + ":" + e.getMessage());
                    }

                    // If host-request-port is missing or not a number, parseInt throws and the
                    // outer catch drops the packet before any server is added or refreshed.
                    int port = Integer.parseInt(searchItem(response, "host-request-port:"));
                    String activeAppName = searchItem(response, "running-app-name:");

                    String activeAppTitleId = searchItem(response, "running-app-titleid:");
                    String connectableAppTitleId = null;
                    if (connectableTitleIds != null && (activeAppTitleId != null) && activeAppTitleId.length() >= 9) {
                        for (int i = 0; i < connectableTitleIds.size(); i++) {
                            String s = connectableTitleIds.get(i);
                            // Only the first 9 characters of the running title ID are used as a
                            // prefix. The first list entry starting with them wins, so list order
                            // decides between several matches.
                            if (s.startsWith(activeAppTitleId.substring(0, 9))) {
                                connectableAppTitleId = s;
                                break;
                            }
                        }
                    }

                    // Acquisition of status
                    int status = getStatus(response);

                    String systemVersion = searchItem(response, "system-version:");

                    // If a host name filter is set, only return matching devices
                    if (hostNameFilter != null && serverName != null && !serverName.contains(hostNameFilter)) {
                        CipherDataInputStream.logDebug("ignore:" + serverName);
                        continue;
                    }

                    // If it is a new server, add it to the disconnect information and server list
                    if (owner.mServerDataMap.containsKey(deviceId) == false) {
                        CompanionUtilServerData serverData;

                        // Preservation data
                        serverData = new CompanionUtilServerData(deviceId, serverName, sourceAddress, port, status);

                        serverData.setRunningAppName(activeAppName);
                        serverData.setConnectableGameNpTitleId(connectableAppTitleId);
                        serverData.setSystemVersion(systemVersion);

                        // Add
                        owner.callback.addServer(serverData);

                        // Add to timeout management list
                        owner.serverTimeouts.put(deviceId, owner.getTimeoutValue());
                        owner.mServerDataMap.put(deviceId, serverData);

                        // Processing when the host already exists is described below
                    } else {
                        // Each packet from a known device restores its full countdown, so only
                        // silent devices reach zero in the send loop.
                        owner.serverTimeouts.put(deviceId, owner.getTimeoutValue());

                        // Updated data
                        CompanionUtilServerData lastServerData = owner.mServerDataMap.get(deviceId);

                        // Retained data
                        String bkAppName = lastServerData.getRunningAppName();
                        String bkConnectableAppTitleId = lastServerData.getConnectableGameNpTitleId();

                        // Update data
                        lastServerData.setRunningAppName(activeAppName);
                        lastServerData.setConnectableGameNpTitleId(connectableAppTitleId);
                        lastServerData.setSystemVersion(systemVersion);

                        // If the status is different, update the status.
                        boolean isUpdateServer = false;
                        // A status change alone triggers changeServer. App name and connectable
                        // title are compared only when the status is unchanged.
                        if (lastServerData.getStatus() != status) {
                            lastServerData.setStatus(status);

                            isUpdateServer = true;
                            // Running app or connectable title changed
                        } else if((bkAppName != null && activeAppName != null && !bkAppName.equals(activeAppName)) || ((bkAppName != null) ? (activeAppName == null) : (activeAppName != null))
                                || (bkConnectableAppTitleId != null && connectableAppTitleId != null && !bkConnectableAppTitleId.equals(connectableAppTitleId)) || ((bkConnectableAppTitleId != null) ? (connectableAppTitleId == null) : (connectableAppTitleId != null))) {
                            isUpdateServer = true;

                        } else if ((lastServerData.getStatus() == 2) && (owner.searchMode == 1)) {
                            // busy device in strict mode: report again once 30 seconds have passed since the search start
                            if ((nowTime - owner.searchStartTime) >= 30000) {
                                isUpdateServer = true;
                            }
                        }

                        // Update server list
                        if (isUpdateServer) {
                            owner.callback.changeServer(lastServerData);
                        }
                    }
                } catch (Exception e) {
                    CipherDataInputStream.logDebug("UdpReceiveThread Exception[" + e.getClass() + "]");
                }
            }
        }
    }

    /**
     * Sending of UDP packets.
     *
     */
    final class SendThread extends Thread {
        public CompanionUtilDiscovery owner = CompanionUtilDiscovery.this;

        @Override
        public final void run() {
            try {
                // UDP packet
                byte mSEND_CONTENT[] =
                {
                    'S','R','C','H',' ','*',' ','H','T','T','P','/','1','.','1','\n',
                    'd','e','v','i','c','e','-','d','i','s','c','o','v','e','r','y','-','p','r','o','t','o','c','o','l','-','v','e','r','s','i','o','n',':',
                    '0','0','0','2','0','0','2','0', '\n',
                };

                // Periodically sends UPD packets.
                CipherDataInputStream.logDebug("UDP Broadcast = " + owner.broadcastAddress.getHostAddress());
                // Port 987 is the fixed destination. The same packet is reused for every send.
                DatagramPacket udpPacket = new DatagramPacket(mSEND_CONTENT, mSEND_CONTENT.length, owner.broadcastAddress, 987);

                for ( ; owner.stopped == false; ) {
                    owner.socket.send(udpPacket);
                    CipherDataInputStream.logDebug("Send Search");

                    // wait 1 sec.
                    Thread.sleep(1000);

                    // Check the timeout value and delete it if it exists
                    ArrayList<String> delList = new ArrayList<String>();
                    for (Map.Entry<String,Integer> entry : owner.serverTimeouts.entrySet()) {
                        // Timeouts count send rounds of about one second each. A value of 10
                        // removes a silent device after roughly 10 rounds, and 180 after roughly 3
                        // minutes.
                        Integer current = entry.getValue();
                        int timeout = current - 1;
                        if (timeout <= 0) {
                            if (owner.serverTimeouts.remove(entry.getKey(), current)) {
                                delList.add(entry.getKey());
                            }
                        } else {
                            owner.serverTimeouts.replace(entry.getKey(), current, timeout);
                        }
                    }

                    // Delete server
                    for (String host : delList) {
                        // The deletion is reported before the entry leaves mServerDataMap, so the
                        // callback still receives the stored server data.
                        owner.callback.deleteServer(owner.mServerDataMap.get(host));
                        owner.serverTimeouts.remove(host);
                        owner.mServerDataMap.remove(host);

                        CipherDataInputStream.logVerbose("UdpSendThread del[" + host + "]");
                    }
                }
            } catch (Exception e) {
                CipherDataInputStream.logDebug("UdpSendThread Exception[" + e.getClass() + "]");
            }
        }
    }

    /**
     * Register callback.
     *
     * @param callback
     */
    public void setCallback(ICompanionUtilDiscoveryCallback callback) {
        this.callback = callback;
    }

    /**
     * Set the search mode.
     *
     * @param searchMode
     */
    public void setSearchMode(int searchMode) {
        this.searchMode = searchMode;

        // Updates the timeout value.
        for(Map.Entry<String, Integer> entry : this.serverTimeouts.entrySet()) {
            this.serverTimeouts.put(entry.getKey(), getTimeoutValue());
        }

        // Entering strict mode restarts the 30-second clock used for re-reporting busy devices.
        if (this.searchMode == 1) {
            this.searchStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Start UDP search processing.
     *
     * @param inetAddress
     *  IP address to send UDP packet
     * @param titleIds
     *  Title IDs that can be connected to
     * @return
     *  true: Successful
     *  false: Failure
     */
    public synchronized boolean startDiscovery(String inetAddress, List<String> titleIds) {
        CipherDataInputStream.logDebug("startDiscovery called");

        // A non-null socket means a search is running. Start and stop are synchronized on this
        // object, so this check and the socket assignment cannot interleave with a stop.
        if (socket != null) {
            CipherDataInputStream.logError("startDiscovery called twice");
            return false;
        }

        // Acquiring a BroadCast address
        if (inetAddress != null) {
            // An explicit address is used as the send target as-is and skips broadcast detection.
            try {
                broadcastAddress = InetAddress.getByName(inetAddress);
            } catch (UnknownHostException uhe) {
                CipherDataInputStream.logWarn("Can not get UnicastAddress");
                return false;
            }
        } else {
            if (resolveBroadcastAddress() == false) {
                CipherDataInputStream.logWarn("Can not get BroadCastAddress");
                return false;
            }
        }

        searchStartTime = System.currentTimeMillis();

        // Clean existing data
        serverTimeouts.clear();
        mServerDataMap.clear();
        // Every new search starts in normal mode with empty server lists, so no device from a
        // previous search is reported as already known.
        searchMode = 0;

        try {
            // Creating UDP sockets
            socket = new DatagramSocket();
            socket.setSoTimeout(2000);  // 2 seconds
            socket.setBroadcast(true);
        } catch (SocketException e) {
            CipherDataInputStream.logError("startDiscovery Exception[" + e.getClass() + "]");
            socket = null;
            return false;
        }

        connectableTitleIds = null;
        if (titleIds != null) {
            // The list is copied, so changes the caller makes afterwards do not affect matching.
            connectableTitleIds = new ArrayList<String>(titleIds);
        }

        // Start receiving and sending threads
        sendThread    = new SendThread();
        receiveThread = new ReceiveThread();
        // stopped must be false before the threads start, or their loops would exit at once.
        stopped       = false;

        sendThread.start();
        receiveThread.start();
        return true;
    }

    /**
     * Stop UDP search processing.
     */
    public synchronized void stopDiscovery() {
        CipherDataInputStream.logDebug("stopDiscovery called");

        if (stopped == true) {
            CipherDataInputStream.logDebug("stopDiscovery called twice (but no problem)");
            return;
        }

        // The flag is set before interrupting and closing, so both loops see it when their
        // blocking call fails.
        stopped = true;

        if (sendThread != null) {
            sendThread.interrupt();
        }

        if (receiveThread != null) {
            receiveThread.interrupt();
        }

        if (socket != null) {
            // Closing the socket unblocks a receive waiting on its timeout and makes a pending
            // send throw.
            socket.close();
        }

        try {
            if (sendThread != null) {
                sendThread.join();
            }

            if (receiveThread != null) {
                receiveThread.join();
            }
        } catch (InterruptedException ie) {
            // Nothing is done.
        }

        // isDiscovery reports false only from here on, which allows startDiscovery to run again.
        socket = null;
    }
}
