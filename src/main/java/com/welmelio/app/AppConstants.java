/*
 * Holds app-wide constants: preference, intent and notification keys, broadcast action strings,
 * status and request codes, order and user type codes, and server URLs. Two members are mutable
 * shared state: SCHEMASTATE, a static boolean, and shopList, which stays null until some code
 * assigns it.
 */
package com.welmelio.app;

import com.welmelio.app.bean.IdName;

import java.util.List;

/**
 * Keys are plain strings shared by whoever writes and reads the stored data. Changing a value
 * makes anything saved under the old value unreachable.
 */
public class AppConstants {

	/**
	 * 当网络访问失败时抛出二次确认框时的标识符
	 */
	public final static String CONFIRM_INTERFACE = "confirmInterface";
	/**
	 * 提醒消息框里的内容
	 */
	public final static String ALERT_MESSAGE = "alertMessage";

	/**
	 * 存储用户登录状态的KEY
	 */
	public final static String KEY_USER = "KEY_user";
	/**
	 * 存储用户ID的KEY
	 */
	public final static String KEY_USER_ID = "KEY_user_id";

	/**
	 * 存储密码到SharedPreferences的键值
	 */
	public final static String KEY_PASSWORD = "KEY_password";

	/**新订单检查的时间间隔(秒)*/
	public final static String KEY_UPDATE_SECONDS = "KEY_update_seconds";

	/**
	 * 存储sessionid到SharedPreferences的键值
	 */
	public final static String KEY_JSESSION_ID = "KEY_session_id";

	/**图片资源服务器的URL*/
	public static final String IMG_RES_URL = "http://img.res.shop.example";

	/** 自动登录 */
	public final static String KEY_AUTO_LOGIN = "KEY_auto_login";

	/**
	 * 记住我(用户名密码)存储到用户个人首选项键值
	 */
	public final static String KEY_REMEMBER_ME = "KEY_remember_me";

	/**
	 * 产品id的key
	 */
	public final static String KEY_PRODUCT_ID = "KEY_product_id";
	/**外卖送餐商店关联的配送员*/
	public final static String KEY_REMEMBER_DELIVERMAN = "KEY_REMEMBER_DELIVERMAN";

	/**外卖送餐商店关联的配送员id*/
	public final static String KEY_REMEMBER_DELIVERMAN_ID = "KEY_REMEMBER_DELIVERMAN_ID";

	/**外卖送餐商店关联的配送员name*/
	public final static String KEY_REMEMBER_DELIVERMAN_NAME = "KEY_REMEMBER_DELIVERMAN_NAME";

	/**
	 * 订单的key
	 */
	public final static String KEY_ORDER = "KEY_order";
	/**
	 * 新订单的key
	 */
	public final static String KEY_NEW_ORDER = "KEY_new_order";

	public final static String KEY_ORDER_NUMBER = "KEY_order_number";

	/**
	 * 返回
	 */
	public final static String ACTION_BACK = "ACTION_back";
	/**
	 * 刷新订单
	 */
	public static final String ACTION_REFRESH_ORDER = "ACTION_refrsh_order";
	/**
	 * 有新订单
	 */
	public static final String ACTION_NEW_ORDER = "ACTION_new_order";
	/**
	 * 预订单提醒
	 */
	public static final String ACTION_REMINDER_ORDER = "ACTION_reminder_order";
	/**
	 * 上一单
	 */
	public static final String ACTION_FORWARD_ORDER = "ACTION_forward_order";

	/**
	 * 第一次运行APP
	 */
	public static final String FISRT_USE_KEY = "";
	/**
	 * 是否第一次运行APP
	 */
	public static final String YES = "";

	public static final String SERVER_ID = "";
	/**
	 * 网站URL
	 */
	public static final String WEB_SITE = "http://app.shop.example";

	/**
	 * 接单状态/打印小票完毕
	 */
	public static final int STATUS_NOT_CHECKED = 0;
	/**
	 * 出单/发送成功
	 */
	public static final int STATUS_HAVE_CHECKED = 1;
	/**
	 *拒单/发送发送少量失败
	 */
	public static final int STATUS_DISABLED = 2;
	/**
	 * 删除/发送全部失败
	 */
	public static final int STATUS_DELETED = 3;
	/**
	 * 打印完毕
	 */
	public static final int STATUS_COMPLETE = 5;

	/**
	 * Codes 0 to 3 each carry two meanings, per their comments: an order state and a send or print
	 * result. The reading depends on the context that checks them, and 4 and 5 complete the range.
	 */
	public static final int STATUS_SENT = 4;

	/**
	 * 推送通知标志
	 */
	public static final String KEY_IS_NOTIFY = "KEY_is_notify";
	/**
	 * 推送通知订单号
	 */
	public static final String KEY_IS_NOTIFY_ORDER_ID = "KEY_is_notify_order_id";
	/**
	 * 验证推送通知是否在刷新的标志
	 */
	public static final String KEY_IS_REFRESH = "KEY_is_refresh";

	/**
	 * 推送通知的订单内容体
	 */
	public static final String KEY_NOTIFY_CONTENT = "KEY_notify_content";
	/**
	 * 推送通知Title
	 */
	public static final String KEY_NOTIFY_TITLE = "KEY_nofity_title";
	/**
	 * 推送通知类型
	 */
	public static final String KEY_NOTIFY_TYPE = "KEY_notify_type";

	/**
	 * 商家工作流程的标示符
	 */
	public static final int REQUEST_ORDER_MANAGE = 1;
	/**
	 * 商家工作流程的标示符
	 */
	public static final int REQUEST_REFRESH = 2;
	/**
	 * 商家工作流程的标示符
	 */
	public static final int REQUEST_PRODUCT_MANAGE = 3;
	/**
	 * 调用系统相机
	 */
	public static final int REQUEST_TAKEPHOTO = 4;
	/**
	 * 从商店进入
	 */
	public static final int REQUEST_FROM_STORE = 5;

	/**
	 * 存储用户是否是员工登录
	 */
	public static final String KEY_EMPLOYEE_LOGIN = "KEY_employee_login";
	/**
	 * 主页内部TAB
	 */
	public static final String MAIN_PAGE_TAB = "main_page_tab";

	/**
	 * 支付成功通知
	 */
	public static final String ACTION_NOTIFY_PAY_SUCCESS = "ACTION_notify_pay_success";
	/**
	 * 支付回调
	 */
	public static final String PAY_CALLBACK = "pay_callback_";

	/**
	 * 存储Cookie的KEY
	 */
	public final static String APP_COOKIE = "app_cookie";

	/*
	 * 需要EXtractor解析
	 */
	public static boolean SCHEMASTATE = false;

	/*
	 每次图片上传完毕后更改值会自动执行通知
	 */
	public static final String ACTION_IMGCOUNT_REFRESH = "ACTION_img_count";

	/*
	 * 存储图片上传进度
	 */
	public static final String KEY_UPLOAD_IMGCOUNT = "KEY_upload_imgcount";

	/**默认配置商店,客户点单*/
	public static List<IdName> shopList = null;

	/**
	 * Order types 0 to 3 pair takeout and in-shop orders with their _BOOK variants.
	 */
	public static final int ORDER_TYPE_TAKEOUT = 0;

	public static final int ORDER_TYPE_SHOP = 1;

	public static final int ORDER_TYPE_TAKEOUT_BOOK = 2;

	public static final int ORDER_TYPE_SHOP_BOOK = 3;

	/**
	 * User types 0 to 2 separate common, test and employee accounts. Employee login is also stored
	 * under KEY_EMPLOYEE_LOGIN.
	 */
	public static final int USER_TYPE_COMMON_ACCOUNT = 0;

	public static final int USER_TYPE_TEST_ACCOUNT = 1;

	public static final int USER_TYPE_EMPLOYEE_ACCOUNT = 2;
}
