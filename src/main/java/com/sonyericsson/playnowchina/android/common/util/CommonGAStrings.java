/*
 * Holds the fixed Chinese text used as analytics names: one configuration name, page (view) names,
 * labels, and event or action names. Each is a public static final String, so callers read the
 * values directly and never create an instance. The groups are marked only by comments, and
 * nothing in the class ties a label to a page or an event, so callers must pair them. Some values
 * are fragments meant to be joined or formatted, such as the page pattern with its %1$d argument
 * and the labels that end in " - ".
 */
package com.sonyericsson.playnowchina.android.common.util;

/**
 * Every field is a compile-time constant, so the Java compiler copies each literal into the
 * classes that use it; after changing a value, recompile every caller or it keeps the old text.
 */
public class CommonGAStrings {

	/**
	 * GA名称配置名称
	 */
	public static final String GA_CONFIG_NAME = "GoogleAnalytics";

	/**
	 * GA页面
	 */
	//首页
	public static final String GA_VIEW_HOME = "首页";
	//搜索页面
	public static final String GA_VIEW_SEARCH = "搜索";
	//搜索结果页面
	public static final String GA_VIEW_SEARCH_RESULT = "搜索结果页";
	//设置页面
	public static final String GA_VIEW_SETTING = "设置页面";
	//更新管理页面
	public static final String GA_VIEW_UPDATE = "更新管理";
	//升级通知页面
	public static final String GA_VIEW_UPDATE_NOTIFICATION = "升级提醒";
	//登录页面
	public static final String GA_VIEW_LOGIN = "登录";
	//详细页面
	public static final String GA_VIEW_DETAIL = "详细页面";
	//设置标签
	public static final String GA_VIEW_SETTING_LABEL = "设置";
	//Widget页面
	public static final String GA_VIEW_WIDGET_CONTENT = "Widget页面";
	//Widget游戏页面
	public static final String GA_VIEW_WIDGET_CONTENT_GAME = " Widget游戏页面";
	//Widget应用页面
	public static final String GA_VIEW_WIDGET_CONTENT_APP = "Widget应用页面";

	/**
	* GA标签
	*/
	//关于标签
	public static final String GA_ABOUT_LABEL = "关于";
	//退出标签
	public static final String GA_EXIT_LABEL = "退出";
	//返回首页标签
	public static final String GA_RETURN_HOME_LABEL = "返回首页";
	//搜索标签
	public static final String GA_VIEW_SEARCH_LABEL = "搜索页面";
	//登录标签
	public static final String GA_VIEW_LOGIN_VIEW = "登录页面";
	// 刷新
	public static final String GA_REFRESH = "刷新";
	//下一页标签码
	public static final String GA_NEXT_PAGE_INDEX = "第%1$d页";
	//站外结果标签
	public static final String GA_OUTSIDE_RESULT_LABEL = "站外 - ";
	//专区页标签
	public static final String GA_VIEW_SUBJECTION = "专区 - ";
	//系统事件标签
	public static final String GA_SYSTEM_EVENT_LABEL = "系统事件";
	//空间不足消息标签
	public static final String GA_NO_SPACE_LEFT_MSG = "空间不足";
	//首页Logo标签
	public static final String GA_HOME_LOGO = "首页链接";
	//首页Banner标签
	public static final String GA_LABLE_HOME_BANNER = "首页Banner";
	//法律条款标签
	public static final String GA_LAW_LABEL = "法律条款";
	//推送信息标签
	public static final String GA_PUSH_MSG_LABEL = "消息推送";
	//清空缓存标签
	public static final String GA_CLEAR_CACHE_LABEL = "清空缓存";
	//内容状态
	public static final String GA_CONTENT_STATUS_LABEL = "内容状态";
	//帮助标签
	public static final String GA_HELP_LABEL = "帮助";
	//Widget标签
	public static final String GA_WIDGET_LABEL = "Widget";
	//分类标签码	
	public static final String GA_LABEL_CATEGORY = "分类";
	//新品标签码
	public static final String GA_LABEL_NEW = "新品";
	//排行标签码
	public static final String GA_LABEL_RANKING = "排行";
	//应用分类
	public static final String GA_VIEW_CATEGORY_APP = "应用分类";
	//应用新品
	public static final String GA_VIEW_NEW_APP = "应用新品";
	//应用排行
	public static final String GA_VIEW_RANK_APP = "应用排行";
    //游戏分类
	public static final String GA_VIEW_CATEGORY_GAME = "游戏分类";
    //游戏新品
	public static final String GA_VIEW_NEW_GAME = "游戏新品";
    //游戏排行
	public static final String GA_VIEW_RANK_GAME = "游戏排行";
	//其他
	public static final String GA_OTHERS_LABEL = "其他";
    //分类子页面
	public static final String GA_VIEW_ONE_CATEGORY = "分类子页面";
	//我的应用
	public static final String GA_VIEW_MY_APP = "我的应用";
	//相关内容
	public static final String GA_VIEW_DETAIL_RELATES = "相关内容";
	//评论标签
	public static final String GA_VIEW_DETAIL_COMMENTS = "评论页面";

	/**
	 * GA事件
	 */
	//切换动作
	public static final String GA_ACTION_SWITCH_CHANNEL = "频道切换";
	//切换标签
	public static final String GA_APP_TAB = "应用标签";
	/**
	 * Forms a pair with the application tab name above as the two tab names, while the next
	 * constant names the act of switching between them.
	 */
	public static final String GA_GAME_TAB = "游戏标签";
	/**
	 * Its text differs from the channel-switch action above, so switching tabs and switching
	 * channels stay separate values.
	 */
	public static final String GA_SWITCH_APP_GAME_TAB = "标签切换";
	//添加Widget
	public static final String GA_EVENT_ADD_WIDGET = "添加Widget";
	//移除Widget
	public static final String GA_EVENT_REMOVE_WIDGET = "移除Widget";
	//操作事件：登录状态
	public static final String GA_EVENT_LOGIN_STATE = "用户状态";
	//登录状态详情：登录成功
	public static final String GA_EVENT_LOGIN_STATE_SUCCESS = "登录成功";
	//登录状态详情：登录失败
	public static final String GA_EVENT_LOGIN_STATE_FAIL = "登录失败";
	//登录状态详情：注销登录
	public static final String GA_EVENT_LOGIN_STATE_LOGOUT = "注销登录";
	//登录状态详情：授权过期
	public static final String GA_EVENT_LOGIN_STATE_INVALID = "授权过期";
	//点击
	public static final String GA_EVENT_PRESS = "点击";
	//点击分类
	public static final String GA_EVENT_PRESS_CATEGORY = "点击";
	//点击Top按钮
	public static final String GA_PRESS_BACK_TO_TOP = "点击Top按钮";
	//点击内容
	public static final String GA_EVENT_PRESS_CONTENT = "点击内容";
	//点击频道
	public static final String GA_EVENT_PRESS_CHANNEL = "点击频道";
	//点击关键字
	public static final String GA_EVENT_PRESS_KEY_WORD = "点击关键字";
    //点击分享
	public static final String GA_EVENT_PRESS_SHARE = "点击分享";
	//点击下载
	public static final String GA_EVENT_PRESS_DOWNLOAD = "点击下载";
	//通用操作取消
	public static final String GA_EVENT_PRESS_DELETE = "点击取消";
	//点击停止
	public static final String GA_EVENT_PRESS_CANCLE = "点击停止";
	//点击更新
	public static final String GA_EVENT_PRESS_UPDATE = "点击更新";
	/**
	 * From here most event texts are "点击" (press) followed by the target; this one is the OK or
	 * confirm press, and it differs from the earlier generic cancel press.
	 */
	public static final String GA_EVENT_PRESS_OK = "点击确定";
	public static final String GA_EVENT_PRESS_SEARCH = "点击搜索";
	public static final String GA_EVENT_PRESS_INSTALL = "点击安装";
	public static final String GA_EVENT_PRESS_RUN = "点击运行";
	/**
	 * Showing a message has its own text, apart from pressing a message, which gets a separate
	 * value further down.
	 */
	public static final String GA_EVENT_SHOW_MSG = "显示消息";
	/**
	 * The four upgrade values that follow keep cancelling, choosing "later", exiting and carrying
	 * out an upgrade apart, so each choice has its own text.
	 */
	public static final String GA_EVENT_CANCEL_UPDATE = "取消升级";
	public static final String GA_EVENT_PRESS_LATER = "点击稍后";
	public static final String GA_EVENT_EXIT_UPDATE = "退出升级";
	public static final String GA_EVENT_DO_UPDATE = "执行升级";
	public static final String GA_EVENT_CLICK_AD = "点击广告";
	public static final String GA_EVENT_CLICK_DETAIL = "点击详情";
	/**
	 * Start of the download lifecycle names: start, stop, pause, continue, failure, initialisation
	 * failure and success; the success constant is spelled SUCCSESS and must be referenced that
	 * way.
	 */
	public static final String GA_EVENT_DOWNLOAD_START = "下载开始";
	public static final String GA_EVENT_DOWNLOAD_STOP = "下载停止";
	public static final String GA_EVENT_DOWNLOAD_PAUSE = "下载暂停";
	public static final String GA_EVENT_DOWNLOAD_CONTINUE = "下载继续";
	public static final String GA_EVENT_DOWNLOAD_FAILED = "下载失败";
	/**
	 * Kept apart from the plain download-failed text, so initialisation failures get their own
	 * name.
	 */
	public static final String GA_EVENT_DOWNLOAD_INIT_FAILED = "下载初始化失败";
	public static final String GA_EVENT_DOWNLOAD_SUCCSESS = "下载成功";
	public static final String GA_EVENT_PRESS_EXIT = "点击退出";
	/**
	 * The ignore, delete and restore presses each get their own text; the delete press here is not
	 * the same value as the earlier constant whose text means a cancel press.
	 */
	public static final String GA_EVENT_CLICK_IGNORE = "点击忽略";
	public static final String GA_EVENT_CLICK_DELETE = "点击删除";
	public static final String GA_EVENT_CLICK_RESTORE = "点击恢复";
	/**
	 * Differs from the bare refresh label above only by the press prefix, so the label value and
	 * the event value for refresh never collide.
	 */
	public static final String GA_EVENT_PRESS_REFRESH = "点击刷新";
	/**
	 * Names a press on a link; it is separate from the back-link label below.
	 */
	public static final String GA_EVENT_PRESS_LINK = "点击链接";
	//点击截图
	public static final String GA_EVENT_PRESS_SCREENSHOT = "点击截图";
	/**
	 * Press counterpart of the show-message event above; the two differ only in their leading
	 * verb.
	 */
	public static final String GA_EVENT_PRESS_MSG = "点击消息";
	//调用运行
	public static final String GA_EVENT_CALL_RUN = "调用运行";
	//调用安装
	public static final String GA_EVENT_CALL_INSTALL = "调用安装";
	//向下滑动
	public static final String GA_EVENT_NEXT_PAGE = "向下翻页";
	//返回顶部按钮
	public static final String GA_PRESS_BACK_TO_TOP_LABEL = "返回顶部";
	//后退键
	public static final String GA_HARD_BACK_BTN = "后退键";
	//返回经过的标签
	public static final String GA_BACK_LINK = "后退链接";

	//非页面内容
	//网络超时
	public static final String GA_EXCEPTION_TIMEOUT = "网络超时";
	//硬按钮按实体键
	public static final String GA_EVENT_PRESS_HARD_BTN = "按实体键";

}
