/*
 * Shared constants for the EMMA library, in plain static fields only. Each block has its own
 * namespace: integer request identifiers, integer response types and error codes, string keys for
 * saved preferences, names for stored files, one timer interval, and lowercase words that name
 * communication formats and coupon actions. Values in one block are compared only within that
 * block, so numbers may repeat across blocks.
 */
package io.emma.android;

/**
 * Holds no state or behaviour; every member is a public static final value that is inlined into
 * the code that reads it.
 */
public class Constants {

    // Request identifiers
    public static final int kTabBarView = 9;
    /**
     * Each request identifier in this block has a distinct value, so one number maps to one
     * request kind whatever the listing order.
     */
    public static final int kGetCoupons = 17;
    public static final int kRedeemCoupon = 18;
    public static final int kCheckForStrip = 19;
    public static final int kCancelCoupon = 20;
    public static final int kGetCoupon = 21;
    public static final int kGetCouponValidRedeem = 22;
    public static final int kSetPushViewed = 11;
    public static final int kGetGCMProjectID = 12;
    public static final int kDeleteToken = 13;
    public static final int kAdBall = 15;
    public static final int kBanner = 16;
    public static final int kAddPurchase = 6;
    public static final int kUpdatePurchase = 7;
    public static final int kWebView = 5;
    public static final int kErrorWebservice = 8;
    public static final int kFirstLogin = 3;
    public static final int kUpdateUser = 4;
    public static final int kGetLastPush = 10;
    public static final int kNewUser = 1;
    public static final int kNewRegister = 2;

    // Response types and errors
    public static final int EMMAJSONResponse = 0;
    /**
     * EMMAStatusResponse and EMMAErrorJSONInvalid are both 1, so a code must be read against the
     * group it came from, response type or error.
     */
    public static final int EMMAStatusResponse = 1;
    public static final int EMMAErrorJSONInvalid = 1;
    public static final int EMMAErrorHTTP = 2;

    // Shared Preference Key
    public static final String kIdRequest = "eMMa_idRequest";
    /**
     * Changing any of these key strings leaves values saved under the old string unreachable,
     * because lookups use the exact text.
     */
    public static final String kEMMAUserID = "eMMa_UserID";
    public static final String kEMMAApiKey = "eMMa_Api_Key";
    public static final String kEMMAApiUser = "eMMa_Api_User";
    public static final String kEMMADeviceID = "eMMa_DeviceID";
    public static final String kEMMAActive = "eMMa_Is_Active";
    public static final String kEMMAError = "error_eMMa";
    public static final String kEMMAInternalData = "eMMa_Internal_Data";
    public static final String kEMMAInternalID = "eMMa_Internal_ID";
    public static final String kEMMAUUID = "eMMa_GoogleAID";
    public static final String kEMMALastDisabledApi = "eMMa_Last_Disabled_API";
    public static final String kEMMANotification = "eMMa_new_notification";
    public static final String kEMMAPushTokenRegistered = "eMMa_Push_Token_Registered";
    public static final String kEMMAPushClass = "eMMa_Push_class";
    public static final String kEMMANotificationId = "eMMaNotificationId";
    public static final String kEMMAotificationRichPictureUrl = "eMMaNotificationRichPictureUrl";
    public static final String kEMMANotificationMessage = "eMMaNotificationMessage";
    public static final String kEMMANotificationUrl = "eMMaNotificationUrl";
    public static final String kEMMANotificationProductId = "eMMaNotificationProductId";
    public static final String kEMMAIconNotification = "eMMaNotificationIdIconString";
    public static final String kEMMAAlreadyStarted = "eMMa_Already_Started";
    public static final String kEMMAUndefinedKey = "Undefined";
    public static final String kEMMAUserMail = "eMMa_User_Mail";
    public static final String kEMMAStartFromNotification = "eMMaStartFromNotification";
    /**
     * Unlike the keys above, this value begins with "EMMA_" rather than "eMMa_"; it must stay as
     * written to match data stored under it.
     */
    public static final String kEMMANotificationColor="EMMA_notification_color";


    public static final String kEMMALastPushId = "kEMMALastPushId";

    /**
     * Values in this block except kEMMAFilesName end in file extensions; they are kept apart from
     * the preference keys above.
     */
    public static final String kPendingFileName = "pending.plist";
    public static final String kEMMAFilesName = "kEMMAFilesName";
    public static final String kEMMAC2DMStartClassFile = "eMMaC2DMStartClass.cl";
    public static final String kEMMAidPushSeen = "eMMa_id_Push_Seen.list";

    public static final String kLastTimeKey = "eMMa_LastTime_Key";
    public static final long kEMMATimerInterval = 60000;

    public static final String kEMMAPushSound = "eMMaPushSound";
    public static final String kEMMAShowCustomNotification = "eMMaShowCustomNotification";
    public static final String kEMMAPushPending = "eMMaPushPending";

    public static final String kEMMAGCMSenderId = "eMMaGCMSenderId";

    //string communication
    public static final String STARTVIEW = "startview";
    /**
     * COUPON is the communication name, and the three COUPON_ACTION values below are the words for
     * redeem, valid redeems and cancel on a coupon.
     */
    public static final String COUPON = "coupon";
    public static final String COUPON_ACTION_REDEEM = "redeem";
    public static final String COUPON_ACTION_VALIDREDEEM = "validredeems";
    public static final String COUPON_ACTION_CANCEL = "cancel";
    public static final String STRIP = "strip";
    public static final String BANNER = "banner";
    public static final String ADBALL = "adball";
    public static final String NATIVEAD = "native_ad";

}
