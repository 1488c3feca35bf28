package com.ralverio.companionutil;

public class CompanionUtilSceServerError {
    /**
     *  @param aResponseCode HTTP status code
     */
    public static int SCE_AUTH_SERVER_ERROR_HTTP_STATUS_CODE(int aResponseCode) {
        // Example: 404 gives 0x82E10194. Any code outside 100 to 599 gives 0x82FFFFFF.
        return errorCodeOrFallback(aResponseCode,
                0x82E10000, 0x82FFFFFF);
    }

    /**
     *  @param aServerJsonCode error code from the server JSON, -1 if missing
     *  @param aResponseCode HTTP status code
     */
    public static int SCE_AUTH_SERVER_ERROR_SERVER_JSON_CODE(int aServerJsonCode, int aResponseCode) {
        final int RESPONSE_CODE_410 = 410;
        final int RESPONSE_CODE_503 = 503;
        // Stays 0x82FFFFFF when the JSON code fails validation.
        int result = 0x82FFFFFF;

        if (RESPONSE_CODE_410 == aResponseCode || RESPONSE_CODE_503 == aResponseCode) {
            // 410 and 503 are reported as HTTP status errors.
            result = SCE_AUTH_SERVER_ERROR_HTTP_STATUS_CODE(aResponseCode);

        } else {
            // No JSON error code, so use the HTTP status code.
            if (-1 == aServerJsonCode) {
                result = SCE_AUTH_SERVER_ERROR_HTTP_STATUS_CODE(aResponseCode);

            } else {

                final int ERROR_CODE_VALID_BITS_MASK = 0x0000FFFF;

                // Only codes that fit in the low 16 bits pass, so negative codes other than -1
                // fall back. Example: 0x1234 gives 0x82E01234.
                boolean bIsValidServerError = ((ERROR_CODE_VALID_BITS_MASK & aServerJsonCode)
                        == aServerJsonCode);
                if (bIsValidServerError) {
                    result = 0x82E00000 | aServerJsonCode;
                }
            }
        }
        return result;
    }

    /**
     *  @param aResponseCode HTTP status code
     */
    public static int SCE_SERVER_ERROR_HTTP_STATUS_CODE(int aResponseCode) {
        return errorCodeOrFallback(aResponseCode,
                0x82F00000, 0x82FFFFFF);
    }

    /**
     *  @param aServerJsonCode error code from the server JSON, -1 if missing
     *  @param aResponseCode HTTP status code
     */
    public static int SCE_SERVER_ERROR_SERVER_JSON_CODE(int aServerJsonCode, int aResponseCode) {
        final int RESPONSE_CODE_410 = 410;
        final int RESPONSE_CODE_503 = 503;
        int result = 0x82FFFFFF;

        if (RESPONSE_CODE_410 == aResponseCode || RESPONSE_CODE_503 == aResponseCode) {
            // 410 and 503 are reported as HTTP status errors.
            result = SCE_SERVER_ERROR_HTTP_STATUS_CODE(aResponseCode);

        } else {
            // No JSON error code, so use the HTTP status code.
            if (-1 == aServerJsonCode) {
                result = SCE_SERVER_ERROR_HTTP_STATUS_CODE(aResponseCode);

            } else {

                final int ERROR_CODE_VALID_BITS_MASK = 0x00FFFFFF;
                final int CA_ERROR_CODE_MIN = 0;
                final int CA_ERROR_CODE_MAX = 0x00BFFFFF;

                boolean bIsValidServerError = ((ERROR_CODE_VALID_BITS_MASK & aServerJsonCode)
                        == aServerJsonCode);

                // A code must pass both the mask and the range 0 to 0x00BFFFFF. Example: 0x000123
                // gives 0x82000123.
                boolean bIsInServerErrorRange =
                        ((CA_ERROR_CODE_MIN <= aServerJsonCode) &&
                        (aServerJsonCode <= CA_ERROR_CODE_MAX));

                if (bIsValidServerError && bIsInServerErrorRange) {
                    result = 0x82000000 | aServerJsonCode;
                }
            }
        }
        return result;
    }

    /**
     * @param value HTTP status code
     * @param error error type bits
     * @param fallback result when the value is not an HTTP status code
     * @return error | value, or fallback
     */
    public static int errorCodeOrFallback(final int value, final int error, final int fallback) {
        // Valid HTTP status codes are 100 to 599.
        final int REASON_CODE_MIN = 100;
        final int REASON_CODE_MAX = 599;

        int result = fallback;
        boolean bIsValidValue = ((REASON_CODE_MIN <= value) && (value <= REASON_CODE_MAX));

        if (bIsValidValue) {
            // The value is at most 599 (0x257), so it only fills low bits that the error bits
            // leave free.
            result = error | value;
        }
        return result;
    }
}
