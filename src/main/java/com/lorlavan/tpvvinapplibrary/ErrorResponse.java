package com.lorlavan.tpvvinapplibrary;

/**
 * A failed payment or call: a code and a description. For a payment the gateway refused, both
 * carry the gateway's response code (e.g. "0184"); a payment cancelled by the user gives "9915".
 */
public class ErrorResponse {

    private final String code;
    private final String desc;

    public ErrorResponse(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
