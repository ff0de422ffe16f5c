/*
 * Holds the payment result codes and turns them into text: getErrorMsg returns fixed English
 * diagnostics, and getClientMsg looks up user-facing messages through PropertyLoader. PAYED and
 * UNPAYED are order pay status values, not result codes.
 */
package com.sonyericsson.playnowchina.android.phone.pay;

public final class ServerResponse {

    public static final int UNKNOWN_ERROR = 500;

    public static final int PROTOCOL_ERROR = 9999;

    public static final int PAY_FAILED = 494;

    // 支付状态
    public static final int PAY_UNKOWN = 495;

    public static final int RESULT_FORMAT_ERROR = 402;

    public static final int ACCESS_NETWORK_ERROR = 410;

    public static final int ACCESS_3RD_SERVER_ERROR = 411;

    public static final int INVALID_SIGNATURE_ERROR = 404;

    public static final int SERVER_INNER_ERROR = 405;

    public static final int SDK_VERSION_ERROR = 406;

    public static final int SERVER_ERROR = 401;

    public static final int PARAM_ERROR = 400;

    public static final int OUT_OF_SHELF_ERROR = 440;

    public static final int PRODUCT_NOT_FOUND_ERROR = 441;

    public static final int RESULT_UNKNOWN_ERROR = 407;

    public static final int STORAGE_ERROR = 420;

    public static final int PLAGIN_INSTALL_ERROR = 470;

    public static final int SYSTEM_BUSY = 480;

    public static final int FORBIDDEN_PAYMENT_ERROR = 490;

    public static final int NOT_SUPPORTED_PAYMENT_ERROR = 491;

    public static final int PLUGIN_UPGRADE = 493;

    public static final int NO_USABLE_PAYMENT_ERROR = 492;

    /**
     * Pay status values compared with MusicOrder.getPayStatus in PayProcess; they sit in a
     * separate range from the result codes above.
     */
    public static final int PAYED = 1;

    public static final int UNPAYED = 2;

    /**
     * The only result code that PayProcess's payListener treats as a successful payment response.
     */
    public static final int SUCCESS = 200;

    /**
     * Codes without a case, such as PAY_FAILED, PAY_UNKOWN and PLUGIN_UPGRADE, take the default
     * branch; for example 495 gives "Unkown Error(495)".
     */
    public static String getErrorMsg(int errCode) {
        String ret;
        switch (errCode) {
            case ACCESS_NETWORK_ERROR:
                ret = "Can not accss the Network!!!";
                break;
            case ACCESS_3RD_SERVER_ERROR:
                ret = "The 3rd server is not accessible!!!";
                break;
            case SUCCESS:
                ret = "SUCCESS!!!";
                break;
            case RESULT_FORMAT_ERROR:
                ret = "The pay result format not accord with the agreement!!!";
                break;
            case INVALID_SIGNATURE_ERROR:
                ret = "the Signature is Error,Can not match the !!!";
                break;
            case SERVER_INNER_ERROR:
                ret = "Server inner IO Exception!!!";
                break;
            case SDK_VERSION_ERROR:
                ret = "Ridiculous sdk version number!!!";
                break;
            case SERVER_ERROR:
                ret = "Common Server Error!!!";
                break;
            case PARAM_ERROR:
                ret = "Invalid parameters!!!";
                break;
            case OUT_OF_SHELF_ERROR:
                ret = "Contents was out of shelf!!!";
                break;
            case RESULT_UNKNOWN_ERROR:
                ret = "Can" + '\u2019' + "t get specific result.  May happen in Umpay!!!";
                break;
            case STORAGE_ERROR:
                ret = "the device store the data !!!";
                break;
            case PRODUCT_NOT_FOUND_ERROR:
                ret = "the product does not found !!!";
                break;
            case PROTOCOL_ERROR:
                ret = "Protocol Error!!!";
                break;
            case PLAGIN_INSTALL_ERROR:
                ret = "install pay plugin throw Exception after tried 3 times!!!";
                break;
            case SYSTEM_BUSY:
                ret = "The System is Busy,please try again later!!!";
                break;
            case FORBIDDEN_PAYMENT_ERROR:
                ret = "Payment was forbidden!!!";
                break;
            case NOT_SUPPORTED_PAYMENT_ERROR:
                ret = "Payment not exists!!!";
                break;
            case NO_USABLE_PAYMENT_ERROR:
                ret = "No usable payment";
                break;
            case UNKNOWN_ERROR:
                ret = "Unknown Error!!!";
                break;
            default:
                ret = "Unkown Error(" + String.valueOf(errCode) + ")";
        }
        return ret;
    }

    /**
     * Listed codes map to the property key "error." plus the code, so 410 looks up "error.410".
     * Every other code, such as INVALID_SIGNATURE_ERROR (404), falls back to the PAY_FAILED key
     * "error.494". Missing keys come back empty from PropertyLoader.
     */
    public static String getClientMsg(int errcode) {
        String ret = "";
        switch (errcode) {
            case SUCCESS:
            case SYSTEM_BUSY:
            case SERVER_ERROR:
            case PARAM_ERROR:
            case UNKNOWN_ERROR:
            case OUT_OF_SHELF_ERROR:
            case STORAGE_ERROR:
            case PLAGIN_INSTALL_ERROR:
            case PAY_FAILED:
            case PLUGIN_UPGRADE:
            case ACCESS_NETWORK_ERROR:
            case PROTOCOL_ERROR:
            case RESULT_UNKNOWN_ERROR:
            case SERVER_INNER_ERROR:
                ret = PropertyLoader.getValue("error." + errcode);
                break;
            default:
                ret = PropertyLoader.getValue("error." + PAY_FAILED);
                break;
        }
        return ret;
    }

    /**
     * No instances; every member is static.
     */
    private ServerResponse() {

    }
}
