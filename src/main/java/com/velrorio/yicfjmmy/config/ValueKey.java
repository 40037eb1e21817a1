package com.velrorio.yicfjmmy.config;

/**
 * General Value Key
 */

public class ValueKey {

    /**
     * Constructor
     */
    public ValueKey() {
    }

    /**
     * Key to value of APK package name
     */
    public static final String APK_PACKAGE_NAME = "apk_package_name";

    /**
     * Key to value APK download URL
     */
    public static final String APK_DOWNLOAD_URL = "apk_download_url";

    /**
     * Key to value APP Name
     */
    public static final String APP_NAME = "app_name";

    /**
     * Key to value of captcha type
     */
    public static final String CAPTCHA_TYPE = "captcha_type";

    /**
     * Key to value of register type
     */
    public static final String REGISTER_TYPE = "register_type";

    /**
     * Key to value of phone code
     */
    public static final String PHONE_CODE = "phone_code";

    /**
     * Key to value of Phone number
     */
    public static final String PHONE = "phone";

    /**
     * Key to value of Email address.
     */
    public static final String EMAIL = "email";

    /**
     * Key to value of position
     */
    public static final String POSITION = "position";

    /**
     * Key to value of selected image path
     */
    public static final String SEL_IMG_PATH = "sel_img_path";

    /**
     * Key to value of max picture selection number
     */
    public static final String MAX_PICTURE_SEL_NUM = "max_picture_sel_num";

    /**
     * Key to value of third party user info data
     */
    public static final String THIRD_USER_INFO = "third_user_info";

    /**
     * Key to value of Come from the new registered users
     */
    public static final String IS_FROM_NEW_REGISTER = "is_from_new_register";

    /**
     * Key to value of current display interface
     */
    public static final String CURRENT_TAB = "current_tab";


    /**
     * Key to value of current user
     */
    public static final String USER = "user";

    /**
     * title name
     */
    public static final String TITLE_NAME = "title_name";

    /**
     * type
     */
    public static final String TYPE = "type";

    /**
     * Key to value of whether comments are open
     */
    public static final String IS_OPEN_COMMENT = "is_open_comment";

    /***
     * 是否使用呼出电话
     */
    public static final String EXTRA_OUTGOING_CALL = "extra_outgoing_call";

    /***
     * Key to value of nickname
     */
    public static final String NICKNAME = "nickname";

    /***
     * Key to value of user facial pictures
     */
    public static final String FACE_URL = "face_url";

    /***
     * Key to value of signature
     */
    public static final String SIGNATURE = "signature";

    /***
     * Key to value of address
     */
    public static final String ADDRESS = "address";

    /***
     * Key to value of latitude
     */
    public static final String LATITUDE = "latitude";

    /***
     * Key to value of longitude
     */
    public static final String LONGITUDE = "longitude";

    /***
     * Key to value of user Id
     */
    public static final String USER_ID = "user_id";

    /***
     * Key to value of dynamic
     */
    public static final String DYNAMIC = "dynamic";

    /***
     * Key to value of dynamic id
     */
    public static final String DYNAMIC_ID = "dynamic_id";

    /***
     * Key to value of dating apply id
     */
    public static final String DATING_APPLY_ID = "dating_apply_id";

    /***
     * Key to value of dating apply
     */
    public static final String DATING_APPLY = "dating_apply";

    /***
     * Key to value of picture
     */
    public static final String PICTURE = "picture";

    /***
     * Key to value of sticker list
     */
    public static final String STICKER_LIST_TYPE = "sticker_list_type";

    /***
     * Key to value of sticker packs
     */
    public static final String STICKER_PACKS = "sticker_packs";

    /***
     * Key to value of IM messages
     */
    public static final String IM_MESSAGE = "im_message";

    /***
     * Key to value of users
     */
    public static final String USERS = "users";

    /***
     * Key to value of Whether to display notification
     */
    public static final String IS_SHOW_NOTIFICATION = "is_show_notification";

    /***
     * Key to value of whether it is a notification message
     */
    public static final String IS_NOTIFICATION_MSG = "is_notification_msg";

    /***
     * Key to value of source
     */
    public static final String FROM = "from";

    /***
     * Key to value of custom push message
     */
    public static final String CUSTOM_PUSH_MSG = "custom_push_msg";

    /***
     * Key to value of voip call user type
     */
    public static final String VOIP_CALL_USER_TYPE = "voip_call_user_type";

    /***
     * Key to value of wechat pay status
     */
    public static final String WX_PAY_STATUS = "wx_pay_status";


    /***
     * Key to message id
     */
    public static final String MSG_ID = "msg_id";

    /***
     * key to Image paths
     */
    public static final String PHOTO_PATHS = "photo_paths";

    /**
     * key to image url
     */
    public static final String IMAGE_URL = "image_url";

    /**
     * key to picture urls
     */
    public static final String PICTURE_URLS = "picture_urls";
}
