package com.cylefen.meiti;

public class Constant {

    public static class API {

        private static final String BASE = App.API_URI.toString();

        public static final String LOGIN_URL = BASE + "user/login";
        public static final String ACCOUNT_IS_BIND_WECHAT = BASE + "user/wechat/isbind";
        public static final String ACCOUNT_SIGN_UP_URL = BASE + "user/signup";
        public static final String GET_CODE_URL = BASE + "user/code/send";
        public static final String VERIFY_CODE_URL = BASE + "user/code/verify";
        public static final String RESET_PWD_URL = BASE + "user/pwd/reset";
        public static final String CHANGE_PWD_URL = BASE + "user/pwd/forget/email/reset";
        public static final String ACCOUNT_UPDATE_URL = BASE + "user/update";
        public static final String ACCOUNT_CHANGE_PWD_URL = BASE + "user/pwd/change";
        public static final String ACCOUNT_CHANGE_MOBILE_URL = BASE + "user/mobile/change";
        public static final String ACCOUNT_BIND_WECHAT = BASE + "user/wechat/bind";
        public static final String ACCOUNT_UNBIND_WECHAT = BASE + "user/wechat/unbind";
        public static final String HEAD_UPLOAD_URL = BASE + "file/upload";

        public static final String CATEGORY = BASE + "category";
        public static final String COURSE = BASE + "course";
        public static final String COURSE_ACTIVATED_LIST = BASE + "course/activated";
        public static final String COURSE_ACTIVATE = BASE + "course/activate";
        public static final String APP_VERSION = BASE + "app/version";

        public static final String SYNC_DOWNLOAD = BASE + "sync/download";
        public static final String SYNC_UPLOAD = BASE + "sync/upload";

        public static final String NOTE_LIKE = BASE + "note/v2/like";
        public static final String NOTE_UNLIKE = BASE + "note/v2/unlike";
        public static final String NOTE_SUBMIT = BASE + "note/v2/save";

        public static final String FEEDBACK = BASE + "feedback/question";
        public static final String APP_FEEDBACK = BASE + "feedback/app";
        public static final String SYS_NOTICE_PAGE = BASE + "notice/page";

        public static final String ORDER_CREATE_URL = BASE + "order/create";
        public static final String ORDER_QUERY_URL = BASE + "order/list";
        public static final String ORDER_DETAIL_URL = BASE + "order";
        public static final String ORDER_CLOSE_URL = BASE + "order/close";
        public static final String ORDER_DELETE_URL = BASE + "order/delete";
        public static final String ALIPAY_PAYINFO_URL = BASE + "pay/alipay/payinfo";
        public static final String WECHAT_PAYINFO_URL = BASE + "pay/wechat/payinfo";
    }
}
