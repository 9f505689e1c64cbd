/*
 * Holds the resultStatus and result entries of a pay result map. A null map leaves both null, and
 * no other key of the map is kept.
 */
package com.ixvenor.wzb.tools;

import java.util.Map;

/**
 * The pay SDK's result map: resultStatus, result, memo.
 */
public class PayResult {
    private final String resultStatus;
    private final String result;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult == null ? null : rawResult.get("resultStatus");
        result = rawResult == null ? null : rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
