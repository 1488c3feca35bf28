package com.ralverio.companionutil;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * This class holds Authorization custom parameter for initialize Authorization API.
 *
 */
public class CompanionUtilAuthorizationCustomParams {
    /** Authorization parameters. */
    public Map<PARAM_KEY, Object> paramValues = null;

    /**
     * Create parameter. Parameters are initialized empty.
     */
    public CompanionUtilAuthorizationCustomParams() {
        initialize();
    }

    /**
     * Get Bundle parameter specified by key.
     * 
     * @param key
     *            Parameter key.
     * @return parameter specified by key.
     */
    public Bundle getBundleParam(final PARAM_KEY key) {
        // The check uses the key's declared type, so a mismatch throws
        // UnsupportedOperationException instead of ClassCastException; an unset key returns null.
        if (TYPE.BUNDLE != key.mType) {
            throw new UnsupportedOperationException("Can not get Bundle:"
                    + key.name());
        }
        return (Bundle) paramValues.get(key);
    }

    /**
     * Get String parameter specified by key.
     * 
     * @param key
     *            Parameter key.
     * @return parameter specified by key.
     */
    public String getStringParam(final PARAM_KEY key) {
        if (TYPE.STRING != key.mType) {
            throw new UnsupportedOperationException("Can not get String:"
                    + key.name());
        }
        return (String) paramValues.get(key);
    }

    /**
     * Initialize parameters
     */
    public void initialize() {
        // Replaces the map, dropping all earlier values.
        paramValues = new HashMap<PARAM_KEY, Object>();
    }

    /**
     * Set CompanionUtilAuthorizationCustomParams contents to own.
     * 
     * @param params
     *            CompanionUtilAuthorizationCustomParams object
     */
    public void set(CompanionUtilAuthorizationCustomParams params) {
        if (params == null) {
            return;
        }
        this.initialize();
        // The other object's entries are copied into a new map, so later setParam calls on either
        // object do not show in the other. A null argument leaves the current values as they are.
        this.paramValues.putAll(params.paramValues);
    }

    /**
     * Set new Bundle parameter to parameter specified by key.
     * 
     * @param key
     *            Parameter key.
     * @param value
     *            parameter.
     * @throws IllegalArgumentException
     *             Type of checking unsuccessful.
     */
    public void setParam(final PARAM_KEY key, final Bundle value)
            throws IllegalArgumentException {
        // Only BUNDLE keys pass, so String-typed keys such as SCOPE cannot be stored through this
        // method.
        if (TYPE.BUNDLE != key.mType) {
            throw new IllegalArgumentException("Value type invalid");
        }
        paramValues.put(key, value);
    }

    /**
     * Each key fixes the one value type that the typed getters and setParam accept.
     */
    public enum PARAM_KEY {
/**
         Key for scope of authorization. 
         java.lang.String. 
        */
SCOPE(TYPE.STRING),
/**
         Key for additional redirect uri parameters.
         java.lang.String.
        */
ADDITIONAL_REDIRECT_URI_PARAMS(TYPE.STRING),
/**
         Key for service entity. 
         java.lang.String.
        */
SERVICE_ENTITY(TYPE.STRING),
/**
         Key for extra query parameters. 
         android.os.Bundle.
        */
EXTRA_QUERIES(TYPE.BUNDLE);

        /** Value type. */
        public TYPE mType;

        private PARAM_KEY(TYPE type) {
            this.mType = type;
        }
    }

    /** Type of parameter. */
    enum TYPE {
        /** java.lang.String. */
STRING,
        /** android.os.Bundle. */
BUNDLE;
    }
}
