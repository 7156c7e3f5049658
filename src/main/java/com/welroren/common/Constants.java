/*
 * Collects the app's fixed strings and integer codes into nested holder classes: server endpoint
 * URLs, keys for a preferences file, request parameter names, order type and status codes with
 * order field names, cache file names, JSON response keys, and field type codes for the personal
 * center. Nothing here holds state, and other classes read these public static final values
 * directly. All of them are compile-time constants, so Java copies their values into each class
 * that uses them, and a changed value only takes effect in classes recompiled against it.
 */
package com.welroren.common;

public class Constants {

	public static class URL{
		/**
		 * Private, so only code inside Constants can reach it. The concatenations below are
		 * constant expressions, so each endpoint built from it is itself a compile-time constant.
		 */
		private static final String URLDOMAIN = "https://www.service-portal.example/appapi/index.php"; // 服务器域名
		/**
		 * Every endpoint from here to ALLIY_PAY is this base followed by a path; LOGIN, for
		 * example, is the base with /user/login appended, so changing the base moves all of them
		 * together.
		 */
		public static final String MSGCODE = URLDOMAIN + "/user/msgCode";
		public static final String LOGIN = URLDOMAIN + "/user/login";
		public static final String GETPROVINCITY = URLDOMAIN + "/user/address";
		
		public static final String GETUSERINFO = URLDOMAIN + "/user/user_info";
		public static final String UPDATEUSERNAME = URLDOMAIN + "/user/user_name";
		public static final String UPDATEUSERINFO = URLDOMAIN + "/user/user_info_up";
		
		public static final String ABOUTUS = URLDOMAIN + "/user/user_gywm";
		public static final String FEEDBACK = URLDOMAIN + "/user/user_feedback";
		
		/**
		 * This group and the order group below pair up by suffix: the same five service names map
		 * to a /user/user_ path here and a /user/order_ path there.
		 */
		public static final String USERGUID_HOMECLEAN = URLDOMAIN + "/user/user_jjbj";
		public static final String USERGUID_HOURLYWORKER = URLDOMAIN + "/user/user_cqzdg";
		public static final String USERGUID_INFANTSNURSE = URLDOMAIN + "/user/user_yes";
		public static final String USERGUID_AGEDCARE = URLDOMAIN + "/user/user_lrph";
		public static final String USERGUID_CONFINEMENTNURSE = URLDOMAIN + "/user/user_ys";
		
		/**
		 * These five order endpoints appear in the same sequence as the type codes 1 to 5 in
		 * Order, with HOMECLEAN first and CONFINEMENTNURSE last.
		 */
		public static final String HOMECLEAN = URLDOMAIN + "/user/order_jjbj";
		public static final String HOURLYWORKER = URLDOMAIN + "/user/order_cqzdg";
		public static final String INFANTSNURSE = URLDOMAIN + "/user/order_yes";
		public static final String AGEDCARE = URLDOMAIN + "/user/order_lrph";
		public static final String CONFINEMENTNURSE = URLDOMAIN + "/user/order_ys";
		public static final String BANNER = URLDOMAIN + "/Index/banner";
		
		public static final String ORDERLIST = URLDOMAIN+"/order/order_list";
		public static final String ORDERINFO = URLDOMAIN+"/order/order_info";
		
		public static final String ORDER_EVALUATE = URLDOMAIN + "/order/order_appraisal";
		public static final String HOME_PAY_ORDER = URLDOMAIN + "/Index/payment";
		public static final String ALLIY_PAY = URLDOMAIN + "/Pay/doalipay";
		/**
		 * Written as a full literal rather than built from URLDOMAIN, and it ends in a different
		 * script, so editing the base leaves this value unchanged.
		 */
		public static final String PAY_NOTIFY = "https://www.service-portal.example/appapi/notify_url.php";
	}
	
	public static class SharedPreferedKey{
		
		/**
		 * Has the same value as CacheKey.BANNER_CACHE_FILE_NAME and JSONKey.INFO, but the
		 * constants are independent, so editing one leaves the others as they are.
		 */
		public static final String PREFENCEFILENAME = "info";
		
		/**
		 * Keys in this class must stay distinct within one preferences file, since a shared key
		 * would make two fields overwrite each other.
		 */
		public static final String ISLOGIN = "isLogin";
		
		public static final String NAME = "name";//姓名
		public static final String SEX = "sex";//性别
		public static final String BIRTHDAY = "birth_date";//生日
		public static final String ID_NUMBER = "ID_number";//身份证
		public static final String OTHER_ID = "other_certificates_number";//其他证件
		
		public static final String EMAIL = "email";//邮箱地址
		public static final String POSTCODE = "postal_code";//邮编
		public static final String TELEPHONE = "telephone";//固定电话
		public static final String SERVICE_PHONE = "service_phone";//服务电话
		public static final String CHANGZHU_CNT = "jiatingchangzhu";//常住家庭成员
		public static final String ADULT_CNT = "chengnianrenrenshu";//成年人人数
		public static final String SIX_EIGHTEEN_CNT = "liuzhishibasuirenshu";//6-18岁人数
		public static final String THREE_SIX_CNT = "sanzhiliusuirenshu";//3-6岁人数
		public static final String UNDER_THREE_CNT = "sansuiyixiarenshu";//3岁以下人数
		public static final String PET_TYPE = "chongwu";//宠物
		public static final String TOTAL_AREA = "zongmianji";//总面积
		public static final String LIVING_ROOM_CNT = "tingshuliang";//厅数量
		public static final String BEDROOM_CNT = "fangjianshuliang";//房间数量
		public static final String WASHROOM_CNT = "weishengjianshuliang";//卫生间数量
		public static final String BALCONY_CNT = "yangtaishuliang";//阳台数量
		public static final String GARDEN_CNT = "huayuanshuliang";//花园数量
		public static final String PROVINCE = "province";//省
		public static final String CITY_ID = "city_id";//地址id
		public static final String ADDRESS_DETAIL = "address";//详细地址
		public static final String ADDRESS_DISPLAY = "address_display";//显示地址
		
		public static final String FEEDBACK = "feedback";//意见反馈
		
		public static final String SUBMITFAILURESET = "submitFailureSet";//提交订单失败
	}
	
	public static class HttpKey {
		/**
		 * Several of these names match field names in Order: SERVICE_LIVE_HOME equals
		 * ORDER_LIVE_IN_HOME, SERVICE_DUE_DATE equals ORDER_DUE_DATE and SERVICE_NURSE_LEVEL
		 * equals ORDER_NURSE_LEVEL, so a rename on one side does not carry over to the other.
		 */
		public static final String SERVICE_FREQUENCE = "fuwupinlv";//服务频率。HOMECLEAN
		public static final String SERVICE_SEX = "fuwuduixiang";//服务对象。HOURLYWORKER
		public static final String SERVICE_PEOPLE = "fuwurenshu";//服务人数，基础数据。HOURLYWORKER
		public static final String SERVICE_TASTE = "kouweipianhao";//口味偏好。HOURLYWORKER
		public static final String SERVICE_AREA = "fuwumianji";//服务面积，基础数据。HOMECLEAN
		public static final String SERVICE_TIME = "fuwushijian";//服务时间。HOMECLEAN
		public static final String SERVICE_PRICE = "xinlijiawei";//心理价位
		public static final String SERVICE_LIVE_HOME = "shifouzhujia";//是否住家
		public static final String SERVICE_DUE_DATE = "yuchanqi";//预产期。INFANTSNURSE
		public static final String BABY_AGE = "baobaonianling";//宝宝年龄，基础数据。INFANTSNURSE
		public static final String AGED_STATUS = "laorenzhuangkuang";//老人状况，基础数据。AGEDCARE
		public static final String SERVICE_NURSE_LEVEL = "yuesaodengji";//月嫂等级。CONFINEMENTNURSE
		
		public static final String ORDR_TOKEN = "order_token";//订单token。orderList，orderInfo
		public static final String ORDR_PAGE = "page";//请求订单列表页数。orderList
	}
	
	public static class Order {
		/**
		 * Type codes run from 1 to 5 with no gaps, one for each order endpoint in URL; code that
		 * switches on them needs each value to stay unique.
		 */
		public static final int ORDER_TYPE_HOME_CLEAN = 1;
		public static final int ORDER_TYPE_HOURLY_WORKER = 2;
		public static final int ORDER_TYPE_INFANTS_NURSE = 3;
		public static final int ORDER_TYPE_AGED_CARE = 4;
		public static final int ORDER_TYPE_CONFINEMENT_NURSE = 5;
		
		/**
		 * Status codes run from 0 to 4, and FAILURE takes 0, the default of an int field, so a
		 * status field never assigned compares equal to ORDER_STATUS_FAILURE.
		 */
		public static final int ORDER_STATUS_FAILURE = 0;
		public static final int ORDER_STATUS_SUCCESS = 1;
		public static final int ORDER_STATUS_SENDED = 2;
		public static final int ORDER_STATUS_IN_SERVICE = 3;
		public static final int ORDER_STATUS_DOWE = 4;
		
		/**
		 * ORDER_ADD_TIME and ORDER_PAY_START_TIME further down share the value addtime, so both
		 * read the same field.
		 */
		public static final String ORDER_ID = "number";
		public static final String ORDER_TYPE = "fuwuleixing";
		public static final String ORDER_SERVICE_STATE = "fuwuxinxi";
		public static final String ORDER_WAITER_NAME = "housekeeping_name";
		
		public static final String ORDER_COMMENT_LEVEL = "pingjiadengji";
		public static final String ORDER_LIVE_IN_HOME = "shifouzhujia";
		
		public static final String ORDER_DUE_DATE = "yuchanqi";
		public static final String ORDER_NURSE_LEVEL = "yuesaodengji";
		public static final String ORDER_ADD_TIME = "addtime";
		
		public static final String ORDER_PAY_STATUS = "status";
		public static final String ORDER_PAY_ORDER = "fukuanjilu";
		public static final String ORDER_PAY_MONEY = "jine";
		public static final String ORDER_PAY_START_TIME = "addtime";
		public static final String ORDER_PAY_END_TIME = "fukuanshijian";
		public static final String ORDER_PAY_ID = "trade_no";
		
		public static final String PAY_ORDER_ID = "id_token";
		public static final String ORDER_PAY_BODY = "ordbody";
		public static final String ORDER_PAY_SUBJECT = "ordsubject";
		public static final String ORDER_PAY_FEE = "ordtotal_fee";
		public static final String ORDER_PAY_URL = "ordshow_url";
		
	}
	
	public static class CacheKey{
		public static final String BANNER_CACHE_FILE_NAME = "info";
		public static final String BANNER_IMAGE_NAME_PREFIX = "banner";
	}
	
	public static class JSONKey {
		public static final String ADDRESS_CACHE_FILE_NAME = "address";
		public static final String STATUS = "status";
		public static final String MSGCODE = "msgCode";//短信验证码
		
		public static final String INFO = "info";//单个或者多个对象，配合status使用．返回错误信息
		public static final String DATA = "data";//多个对象，配合status使用
		
		public static final String TOKEN = "token";//登入成功后，服务器返回
		
		/**
		 * NAME shares its value with SharedPreferedKey.NAME, though one is a JSON key and the
		 * other a preference key.
		 */
		public static final String ID = "id";//省，市id
		public static final String NAME = "name";//省，市名字
		
		public static final String PHONE = "phone";//电话
		public static final String CITY = "city";//城市
	}
	
	public static class PersonalCenter {
		/**
		 * Field type codes run from 1 to 25 without gaps or repeats; a new code needs a fresh
		 * value so it cannot match an existing one.
		 */
		public static final int TXT_TYPE_NAME = 1;
		public static final int TXT_TYPE_ID = 2;
		public static final int TXT_TYPE_OTHERID = 3;
		public static final int TXT_TYPE_EMAIL = 4;
		public static final int TXT_TYPE_POSTCODE = 5;
		public static final int TXT_TYPE_CHANGZHU = 6;
		public static final int TXT_TYPE_ADULT = 7;
		public static final int TXT_TYPE_SIX_EIGHTEEN = 8;
		public static final int TXT_TYPE_THREE_SIX = 9;
		public static final int TXT_TYPE_UNDER_THREE = 10;
		public static final int TXT_TYPE_PET = 11;
		public static final int TXT_TYPE_TOTAL_AREA = 12;
		public static final int TXT_TYPE_LIVING_ROOM = 13;
		public static final int TXT_TYPE_BEDROOM = 14;
		public static final int TXT_TYPE_WASHROOM = 15;
		public static final int TXT_TYPE_BALCONY = 16;
		public static final int TXT_TYPE_GARDEN = 17;
		public static final int TXT_TYPE_SEX = 18;
		public static final int TXT_TYPE_PHONE = 19;
		public static final int TXT_TYPE_PROVINCE = 20;
		public static final int TXT_TYPE_CITY = 21;
		public static final int TXT_TYPE_ADDRESS = 22;
		public static final int TXT_TYPE_BABY_AGE = 23;
		public static final int TXT_TYPE_AGED_STATUS = 24;
		public static final int TXT_TYPE_NURSE_LEVEL = 25;
		
		/**
		 * These string keys are separate from the integer codes above, and each must differ from
		 * the others in this group so values stored under them do not overwrite each other.
		 */
		public static final String TXT_MODIFY_TYPE = "type";
		public static final String TXT_MODIFY_DISPLAY_TIME = "time";
		public static final String TXT_MODIFY_NEED_SAVE = "save";
		public static final String TXT_MODIFY_CITY_ID = "cityid";
		public static final String TXT_MODIFY_PROVINCE_NAME = "provinceName";		
	}

}
