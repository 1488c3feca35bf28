package com.ralverio.companionutil.web;

/**
 * The base URL of a web API service, as the base-URL lookup answers it.
 */
public class CompanionUtilBaseUrl {
    public String url;
}
