package com.ralverio.companionutil;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * CompanionUtil Server Discovery Result
 * 
 */
public class CompanionUtilDiscoveryResult implements Serializable {
    public static final long serialVersionUID = -6873800447041876345L;

    /**
     * Error type of Companion Util Server Discovery.
     * 
     *
     */
    public int error = 0;
    /** Detailed error ID */
    public int detailError = 0;
    /**
     * Set only through setReason. It has no getter and is left out of toString.
     */
    public int reason = 0;

    /** Detected Companion Util Servers, keyed by GUID */
    public final ConcurrentHashMap<String, CompanionUtilServerData> mServerDataMap
        = new ConcurrentHashMap<String, CompanionUtilServerData>();

    /**
     * Constructor
     */
    public CompanionUtilDiscoveryResult() {
    }

    /**
     * addServer and changeServer both replace any entry with the same GUID. A null GUID throws
     * NullPointerException, because ConcurrentHashMap rejects null keys.
     */
    public void addServer(CompanionUtilServerData server) {
        mServerDataMap.put(server.getGuid(), server);
    }

    public void changeServer(CompanionUtilServerData server) {
        mServerDataMap.put(server.getGuid(), server);
    }

    public void deleteServer(CompanionUtilServerData server) {
        // Deleting a GUID that is not in the map leaves it unchanged.
        mServerDataMap.remove(server.getGuid());
    }

    /**
     * Gets a Detail Error number
     * 
     * @return detailError Detail Error number
     */
    public int getDetailError() {
        return detailError;
    }

    /**
     * Gets a error number
     * 
     * @return error Error number
     */
    public int getError() {
        return error;
    }

    /**
     * Sets a Detail Error number
     * 
     * @param detailError Detail Error number.
     */
    public void setDetailError(int detailError) {
        this.detailError = detailError;
    }

    /**
     * Sets a error number
     * 
     * @param error Error number
     */
    public void setError(int error) {
        this.error = error;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    @Override
    public String toString() {
        // Only error and detailError appear, not reason or the servers.
        StringBuffer buf = new StringBuffer();
        return buf.append("error[" + getError() + "],")
            .append("detailError[" + getDetailError() + "]")
            .toString();
    }
}
