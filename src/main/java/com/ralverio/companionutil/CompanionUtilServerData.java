package com.ralverio.companionutil;

import java.io.Serializable;

/**
 * clone is shallow, so the String fields are shared between copies.
 */
public class CompanionUtilServerData implements Serializable, Cloneable {

	/**
	 * シリアルバージョンID
	 */
	public static final long serialVersionUID = 354487873334208100L;

	/**
	 * エラーコード
	 */
	public int mError = 0;
	/**
	 * エラーサブコード
	 */
	public int mDetailError = 0;
	/**
	 * guid
	 */
	public String mGuid;
	/**
	 * name
	 */
	public String mName;
	/**
	 * address
	 */
	public String mAddress;
	/**
	 * port
	 */
	public int mPort;
    /**
     * status
     */
    public int mStatus;

    /**
     * 実行中のアプリケーション名
     */
    public String mRunningAppName;

    /**
     * Null means the server has no connectable game; isConnectableGame tests exactly this.
     */
    public String mNpTitleId;

    /**
     * Standby機能の対応可否
     */
    public boolean mIsSupportStandbyMode;

    /**
     * システムバージョン
     */
    public String mSystemVersion;

	/**
	 * @param aGuid GUID
	 * @param aName name
	 * @param aAddress address
	 * @param aPort port, negative values become 0
	 */
	public CompanionUtilServerData(final String aGuid, final String aName, final String aAddress, final int aPort) {
		// Null strings become "", so these three getters never return null after construction. A
		// negative port becomes 0, e.g. -1 gives 0.
		mGuid = aGuid == null ? "" : aGuid;
		mName = aName == null ? "" : aName;
		mAddress = aAddress == null ? "" : aAddress;
		mPort = aPort < 0 ? 0 : aPort;
        mStatus = 0;
        mRunningAppName = null;
        mNpTitleId = null;
        // Standby support defaults to true until setSupportStandbyMode changes it.
        mIsSupportStandbyMode = true;
        mSystemVersion = null;
	}

    /**
     * @param aGuid GUID
     * @param aName name
     * @param aAddress address
     * @param aPort port, negative values become 0
     * @param aStatus status
     */
    public CompanionUtilServerData(final String aGuid, final String aName, final String aAddress, final int aPort,
            final int aStatus) {
        mGuid = aGuid == null ? "" : aGuid;
        mName = aName == null ? "" : aName;
        mAddress = aAddress == null ? "" : aAddress;
        mPort = aPort < 0 ? 0 : aPort;

        mStatus = aStatus;

	    mRunningAppName = null;
	    mNpTitleId = null;
	    mIsSupportStandbyMode = true;
	    mSystemVersion = null;
    }

	/**
	 * @return copy, or null if cloning failed
	 * @see java.lang.Object#clone()
	 */
	@Override
	public CompanionUtilServerData clone() {
		try {
			CompanionUtilServerData clone = (CompanionUtilServerData)super.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			// Callers get null here and must check for it.
			CipherDataInputStream.logError("CompanionUtilServerData.clone() " + e.getClass());
		}
		return null;
	}

	/**
	 * @return NP title ID of the connectable game, or null
	 */
	public String getConnectableGameNpTitleId() {
	    return mNpTitleId;
	}

	public int getDetailError() {
		return mDetailError;
	}

	public int getError() {
		return mError;
	}

	public String getGuid() {
		return mGuid;
	}

	public String getIpAddress() {
		return mAddress;
	}

	public String getName() {
		return mName;
	}

	public int getPort() {
		return mPort;
	}

	public String getRunningAppName() {
	    return mRunningAppName;
	}

	public int getStatus() {
		return mStatus;
	}

    public boolean getSupportStandbyMode() {
        return mIsSupportStandbyMode;
    }

	/**
	 * @return true if an NP title ID is set
	 */
	public boolean isConnectableGame() {
	    return mNpTitleId != null;
	}

	/**
	 * @return true if both GUID and name are non-empty
	 */
	public boolean isValid() {
        // Only GUID and name are checked. Address and port do not affect validity.
        if (mGuid == null || mGuid.isEmpty()) {
            return false;
        }
        if (mName == null || mName.isEmpty()) {
            return false;
        }
		return true;
	}
	
	/**
	 * @param aNpTitleId NP title ID
	 */
	public void setConnectableGameNpTitleId(String aNpTitleId) {
	    mNpTitleId = aNpTitleId;
	}

	public void setDetailError(int detailError) {
		mDetailError = detailError;
	}

	public void setError(int error)
	{
		mError = error;
	}

	public void setRunningAppName(String aRunningAppName) {
	    mRunningAppName = aRunningAppName;
	}

	public void setStatus(int aStatus) {
		mStatus = aStatus;
	}

	public void setSupportStandbyMode(boolean isCheck) {
	    mIsSupportStandbyMode = isCheck;
	}

    /**
     * @param systemVersion system version
     */
    public void setSystemVersion(String systemVersion) {
        mSystemVersion = systemVersion;
    }

	@Override
	public String toString() {
		// Gives the default identity string and includes no field values.
		return super.toString();
	}
}
