/*
 * Holds shared integer and string constants for the SDK. It is declared as an annotation type, so
 * every field is implicitly public static final and the type serves only as a namespace. Request
 * codes from 5650 up tag activity launches; for example, landenexQrScanner uses
 * REQUEST_CODE_QRCODE_SCANNER. The ERROR_ codes come paired with message strings.
 */
package com.landenex.android.share;

public @interface Constants {
    /**
     * Request codes must differ from each other and from the host's own codes, because result
     * dispatch compares only the number.
     */
    int REQUEST_CODE_GOOGLE_SIGN_ID = 5650;
    int REQUEST_CODE_OPEN_URL = 5651;
    int REQUEST_CODE_QRCODE_SCANNER = 5652;
    int REQUEST_CODE_HW_SIGN_IN_INTENT = 5660;
    int REQUEST_CODE_HW_PURCHASE_INTENT = 5661;

    /**
     * Request codes for runtime permission prompts, kept apart from the activity request codes
     * above.
     */
    int REQUEST_CODE_PERMISSIONS_SAVE_IMAGE = 10;
    int REQUEST_CODE_PERMISSIONS_SAVE_SCREEN = 11;

    int ERROR_CODE_SUCCESS = 0;
    String ERROR_MSG_SUCCESS = "success";

    int ERROR_BAD_REQUEST = 1;
    String ERROR_MSG_BAD_REQUEST = "bad request";

    int ERROR_CODE_NET_EXCEPTION = 2;
    String ERROR_MSG_NET_EXCEPTION = "network exception.";

    int ERROR_CODE_DATA_FORMAT_EXCEPTION = 9;
    String ERROR_MSG_DATA_FORMAT_EXCEPTION = "data format exception.";

    //sdk init failed
    int ERROR_CODE_INIT_EXCEPTION = 33;

    /**
     * remote sdk exception
     */
    int ERROR_CODE_REMOTE_SDK_EXCEPTION = 101;


    int ERROR_CODE_USER_CANCEL = 99001;
    String ERROR_MSG_USER_CANCEL = "user cancel.";

    @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    @interface PublishChannel {
        String CHANNEL_CN = "cn";
        String CHANNEL_SEA = "sea";
    }

    /**
     *实名制类型：
     * 30-游客类型，
     * 31-小于7周岁，
     * 32-小于15周岁，
     * 33-小于17周岁，
     * 34-小于19周岁
     */
    @interface RealNameInfo {
        /**
         * The STATE_ values (0–3) and TYPE_ values (30–34) do not overlap, so a single int can
         * only belong to one group.
         */
        int STATE_NO_NEED = 0;
        int STATE_NEED = 1;
        int STATE_FAILED = 2;
        int STATE_PROGRESS = 3;

        int TYPE_GUEST = 30;
        int TYPE_AGE_7 = 31;
        int TYPE_AGE_15 = 32;
        int TYPE_AGE_17 = 33;
        int TYPE_AGE_19 = 34;
    }
}
