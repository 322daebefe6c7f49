/*
 * Carries a billing outcome through callbacks: IAPResponse lists the library's own codes and
 * messages, and IAPResult wraps any int code, looking its message up in IAPResponse when none is
 * given. Only detailCode can change after construction, so a result built from an enum value can
 * later be tagged with a market or server code.
 */
package net.zalvovan.m.billing.raven.refer;

/**
 * The outcome of a billing call: a response code (0 is success), a detail code that carries the
 * market's or server's own code, and a message.
 */
public class IAPResult {

    public enum IAPResponse {
        RESPONSE_OK(0, "Success"),
        PARAMETER_INVALIDATE(-1001, "Invalid parameter"),
        INITIALIZE_FAIL(-1002, "Initialization failed"),
        NO_SUPPORTED_API(-1003, "Not supported API"),
        ITEM_INVALIDATE(-1004, "Invalid item"),
        PURCHASE_CANCELD(-1005, "Purchase cancelled"),
        MARKET_ERROR(-1006, "Market error"),
        RESPONSE_PENDING(-1007, "Purchase is pending"),
        BILL_SERVER_ERROR(-1101, "Billing server error"),
        BILL_REGIST_ERROR(-1102, "Billing server regist error"),
        BILL_VERIFY_ERROR(-1103, "Billing server verify error"),
        EXCEPTION_OCCURE(-1999, "Exception occurred");

        private final int response;
        private final String message;

        IAPResponse(int response, String message) {
            this.response = response;
            this.message = message;
        }

        public int getResponse() {
            return response;
        }

        public String getMessage() {
            return message;
        }

        /** The message of the response with that code, or "" for a code of no response here. */
        public static String getMessage(int response) {
            for (IAPResponse value : values()) {
                if (value.response == response) {
                    return value.message;
                }
            }
            return "";
        }
    }

    private final int response;
    private int detailCode;
    private final String message;

    /**
     * Code and message both come from the enum value, with detail 0.
     */
    public IAPResult(IAPResponse response) {
        this(response.getResponse(), 0, response.getMessage());
    }

    /**
     * A code outside the enum, e.g. 404, gets the message "" from the lookup.
     */
    public IAPResult(int response) {
        this(response, 0, IAPResponse.getMessage(response));
    }

    /**
     * The message is kept as given even for an enum code, e.g. SkuManager's "SKU list is not
     * given.".
     */
    public IAPResult(int response, String message) {
        this(response, 0, message);
    }

    public IAPResult(int response, int detailCode, String message) {
        this.response = response;
        this.detailCode = detailCode;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public int getDetailCode() {
        return detailCode;
    }

    public void setDetailCode(int detailCode) {
        this.detailCode = detailCode;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        // Decided by response alone: response 0 with detail 400 still counts as success.
        return response == IAPResponse.RESPONSE_OK.getResponse();
    }

    @Override
    public String toString() {
        return "IAPResult{response=" + response + ", detailCode=" + detailCode + ", message=" + message + "}";
    }
}
