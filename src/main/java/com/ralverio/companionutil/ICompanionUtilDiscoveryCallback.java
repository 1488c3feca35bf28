package com.ralverio.companionutil;

/**
 * Receives the consoles that CompanionUtilDiscovery finds, changes and loses.
 */
public interface ICompanionUtilDiscoveryCallback {
    public void addServer(CompanionUtilServerData data);

    public void deleteServer(CompanionUtilServerData data);

    public void changeServer(CompanionUtilServerData data);

    /**
     * @return "ip" or "ip,broadcast" of the Wi-Fi interface, or null
     */
    public String getWifiIpAddress();
}
