/*
 * Samples calls of selected methods, at most one per method per loop window, and records each
 * sampled call as "ip<=>method<=>time" in a data log and, if configured, to a monitoring URL by
 * GET or POST. All settings come from one diamond config of ";"-separated "key<=>value" pairs,
 * parsed under the class lock whenever the text changes. Parsing clears the record switch first
 * and sets it last, so the switch only reads on once the other settings are written.
 * asynRecordMethod filters on the switch, the method list and a per-method timestamp map, then
 * hands the write to a bounded thread pool.
 */
package com.ali.unit.rule.help;

import com.ali.unit.rule.constant.ErrorCode;
import com.ali.unit.rule.constant.RouterConstant;
import com.ali.unit.rule.util.DiamondUtil;
import com.ali.unit.rule.util.HttpUtil;
import com.ali.unit.rule.util.LogStaticUtil;
import com.ali.unit.rule.util.SystemUtil;
import com.taobao.middleware.logger.Logger;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.flink.shaded.com.taobao.diamond.mq.manager.ManagerListener;

/**
 * 记录方法调用频次的工具类
 */
public class RecordMethodMsgHelp {
	
	private static Logger recordLogger = LogStaticUtil.initLogMaxNum("RecordMethodMsgHelp_data", "record/method");
	
	private static Logger logger = LogStaticUtil.initLog(RecordMethodMsgHelp.class, "record/run");
	
	/**
	 * 执行记录方法的线程池
	 */
	private static ThreadPoolExecutor THREAD_POOLS = null;
	
	/**
	 * diamond解析中k-v的分割字符串
	 */
	private static final String SPLIT_STR = "<=>";
	
	/**
	 * 最后一次记录方法的时间,用户控制方法频繁打印
	 */
	private static ConcurrentHashMap<String, Long> METHOD_RECORD_TIME_MAP = new ConcurrentHashMap<String, Long>(60);
	
	/**
	 * 最小循环时间,不能再小于此数,小于就按此数填充
	 */
	private static final Long MIN_LOOP_TIME = 1000l;
	
	/**
	 * 按钮初始化状态,切换状态时，默认关闭
	 */
	private static volatile boolean isRecordButtonOpen = false;
	
	/**
	 * 同类方法调用,记录过程循环的时间,默认2000ms
	 */
	private static Long loopTime = 2000l;
	
	/**
	 * 是否是post方式
	 */
	private static boolean IS_POST = false;
	
	/**
	 * 监控平台接收的接口地址
	 */
	private static String UP_SERVER_URL = null;
	
	/**
	 * POST方式中,参数 名
	 */
	private static String POST_PARAM_NAME = null;
	
	/**
	 * 需要记录的方法列表,为空时全部记录
	 */
	private static volatile List<String> RECORD_METHOD_LIST = new ArrayList<String>();
	
	/**
	 * 记录方法diamond地址中的记录按钮名称
	 */
	private static final String RECORD_BUTTON_KEY_NAME = "record_button";
	
	/**
	 * 记录方法diamond地址中的循环时间名称
	 */
	private static final String LOOP_TIME_KEY_NAME = "loop_time";
	
	/**
	 * 记录方法diamond地址中的监控平台接收url名称
	 */
	private static final String URL_KEY_NAME = "up_server_url";
	
	/**
	 * 记录方法diamond地址中的post方式,参数名称
	 */
	private static final String POST_PARAM_KEY_NAME = "post_param";
	
	/**
	 * 记录方法diamond地址中的监控方法名称
	 */
	private static final String RECORD_METHOD_LIST_KEY_NAME = "record_method_list";
	
	
	/**
	 * diamond配置中必须包含的key
	 */
	private static final List<String> DIAMOND_KEY_LIST = new ArrayList<String>();
	
	/**
	 * Last config text received; RecordMsgListener compares new text with it to skip repeats.
	 */
	private static  String currentDiamondStr = null;
	
	static {
		logger.info("=========== start RecordMethodHelp static ===========");
		// All five keys must be present, or a config leaves recording off.
		DIAMOND_KEY_LIST.add(RECORD_BUTTON_KEY_NAME);
		DIAMOND_KEY_LIST.add(LOOP_TIME_KEY_NAME);
		DIAMOND_KEY_LIST.add(URL_KEY_NAME);
		DIAMOND_KEY_LIST.add(POST_PARAM_KEY_NAME);
		DIAMOND_KEY_LIST.add(RECORD_METHOD_LIST_KEY_NAME);
		
		// The pool exists before the listener is registered, so records can be submitted as soon
		// as a config turns the switch on.
		initThreadPoolExecutor();
		// RecordMsgListener handles later changes; if reading the config fails, the switch is
		// forced off.
		DiamondUtil.getDiamondStrAndSetListener(RouterConstant.RECORD_METHOD_DATA_ID, RouterConstant.COMMON_GROUP_ID,
				new RecordMsgListener(), new DiamondUtil.CallBack() {
			@Override
			public void doProcess(String diamondStr) {
				recordDiamondStrChanged(diamondStr);
			}

			@Override
			public void doException(Exception e) {
				isRecordButtonOpen = false;
				logger.error(ErrorCode.STATIC_EXCEPTION,
						"RecordMethodMsgHelp static fail.e:" + e.getMessage(), e);
			}
		});
		
		logger.info("=========== end RecordMethodHelp static ===========");
	}
	
	private static class RecordMsgListener implements ManagerListener {
		@Override
		public void receiveConfigInfo(String diamondStr) {
			// Null after null, or the same text again, is ignored so only real changes re-parse
			// the settings.
			if(diamondStr == null && currentDiamondStr == null) return;
			if(diamondStr != null && currentDiamondStr != null && diamondStr.equals(currentDiamondStr)) return;
			recordDiamondStrChanged(diamondStr);
		}
		@Override
		public Executor getExecutor() {
			return null;
		}
	}
	
	private static void initThreadPoolExecutor() {
		int corePoolSize = 20; // 初始的线程数量
		int coreMaxPoolSize = 50; // 最大的线程池数量
		long keepActiveTime = 1000; // 超出核心数的空闲线程的存活时长
		TimeUnit timeUnit = TimeUnit.MILLISECONDS; // 上面存活时长的单位
		BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(2000); // 有界阻塞队列,最多2000个任务
		ThreadFactory namedThreadFactory = Executors.defaultThreadFactory(); // 默认线程工厂
		ThreadPoolExecutor.AbortPolicy abortPolicy = new ThreadPoolExecutor.AbortPolicy(); // 拒绝策略：阻塞队列达到最大值时抛出异常

		// Threads beyond the 20 core ones start only once the 2000-task queue is full; with 50
		// threads busy and the queue full, execute throws and asynRecordMethod logs and drops that
		// record.
		THREAD_POOLS = new ThreadPoolExecutor(corePoolSize, coreMaxPoolSize, keepActiveTime, timeUnit,
				workQueue, namedThreadFactory, abortPolicy);
	}
	
	/**
	 * 将 从diamond获得的地址,变成相关参数
	 */
	private synchronized static void recordDiamondStrChanged(String diamondStr) {
		logger.info("recordDiamondStrChanged, old: [" + currentDiamondStr + "] ,new: [" + diamondStr + "]");
		// Stored before parsing, so even text that fails the checks below is not re-parsed when
		// sent again unchanged.
		currentDiamondStr = diamondStr;
		
		// New calls stop recording while the fields below change; the switch is reopened only at
		// the end.
		isRecordButtonOpen = false;
		// 还原默认设置
		if (diamondStr == null) {
			// A null config clears the URL and POST parameter but leaves loopTime, IS_POST and the
			// method list; the switch stays off.
			UP_SERVER_URL = null;
			POST_PARAM_NAME = null;
			return;
		}
		
		Map<String, String> keyVMap = new HashMap<String, String>(32);
		// All spaces go and full-width colon and semicolon become ASCII, e.g. "a <=> b；" becomes
		// "a<=>b;".
		diamondStr = diamondStr.replaceAll(" +", "").replace("：", ":").replace("；", ";"); // 去掉空格和中文符号
		String[] kvArray = diamondStr.split(";");
		for (String kvStr : kvArray) {
			if ("".equals(kvStr)) continue;
			// Keys are lower-cased and a later duplicate overwrites an earlier one; "loop_time<=>"
			// splits to one part, since split drops trailing empty strings, and is skipped.
			String[] recordArray = kvStr.split(SPLIT_STR);
			if (recordArray.length != 2) {
				logger.info("[error] recordDiamondStrChanged not is k-v structure. str:" + kvStr);
				continue;
			}
			keyVMap.put(recordArray[0].toLowerCase(), recordArray[1]);
		}
		
		// 判断是否有漏配置
		boolean isLackKeyName = false;
		Set<String> keySet = keyVMap.keySet();
		for (String keyName : DIAMOND_KEY_LIST) {
			if (!keySet.contains(keyName)) {
				// 此处，最好是引起监控报警
				isLackKeyName = true;
				logger.info("[error] recordDiamondStrChanged lack key name: " + keyName );
			}
		}
		// Any missing key ends parsing with the switch off and the earlier values of the other
		// settings kept.
		if(isLackKeyName) {
			isRecordButtonOpen = false;
			return;
		}
		
		// 将直接放入的值修改对应属性
		loopTime = Long.valueOf(keyVMap.get(LOOP_TIME_KEY_NAME));
		// Values below 1000 ms are raised to 1000, e.g. 300 becomes 1000.
		if (loopTime < MIN_LOOP_TIME) loopTime = MIN_LOOP_TIME;
		
		String diamondUrlStr = keyVMap.get(URL_KEY_NAME);
		// A value DiamondUtil.isNullStr rejects leaves no URL, so doRecord only writes the log.
		UP_SERVER_URL = DiamondUtil.isNullStr(diamondUrlStr) ? null : diamondUrlStr;
		
		String diamondPostParamStr = keyVMap.get(POST_PARAM_KEY_NAME);
		// A post_param value switches uploads to POST with that parameter name; otherwise GET is
		// used.
		if (DiamondUtil.isNullStr(diamondPostParamStr)) {
			IS_POST = false;
			POST_PARAM_NAME = null;
		} else {
			IS_POST = true;
			POST_PARAM_NAME = diamondPostParamStr;
		}
		
		// 方法记录列表
		String diamondRecordMethodStr = keyVMap.get(RECORD_METHOD_LIST_KEY_NAME);
		if (DiamondUtil.isNullStr(diamondRecordMethodStr)) {
			RECORD_METHOD_LIST = new ArrayList<String>(); // 全部记录
		} else {
			// Each config replaces the list, so names it no longer holds are not recorded.
			List<String> recordMethodList = new ArrayList<String>();
			// Split on commas after spaces were removed; a repeated name is kept once, e.g.
			// "a,b,a" gives [a, b].
			String[] methodArray = diamondRecordMethodStr.split(",");
			for (String methodName : methodArray) {
				if (!recordMethodList.contains(methodName)) { // 防止重复添加到列表
					recordMethodList.add(methodName);
				}
			}
			RECORD_METHOD_LIST = recordMethodList;
		}
		
		// 开启按钮的设置，一定要放在最后，保证上述设值正确性
		isRecordButtonOpen = RouterConstant.BUTTON_OPENED.equals(keyVMap.get(RECORD_BUTTON_KEY_NAME));
		
		
		logger.info("recordDiamondStrChanged: current loopTime is " + loopTime);
		logger.info("recordDiamondStrChanged: current UP_SERVER_URL is " + UP_SERVER_URL);
		logger.info("recordDiamondStrChanged: current IS_POST is " + IS_POST);
		logger.info("recordDiamondStrChanged: current POST_PARAM_NAME is " + POST_PARAM_NAME);
		logger.info("recordDiamondStrChanged: current RECORD_METHOD_LIST is " + RECORD_METHOD_LIST);
		logger.info("recordDiamondStrChanged: current isRecordButtonOpen is " + isRecordButtonOpen);
	}
	
	/**
	 * 获取记录按钮状态,参考 RouterConstant.BUTTON_OPENED open,close
	 * 方便后续接口维护,需要返回open或者close,所以必须有此返回格式
	 */
	public static String getRecordButtonStatu() {
		return isRecordButtonOpen ? "open" : "close";
	}
	
	/**
	 * 返回监控平台的url
	 * 数据格式 : 
	 * get: url
	 * post: url , param: 参数名
	 */
	public static String getUpUrl() {
		if (UP_SERVER_URL == null) return null;
		// E.g. URL u with parameter p gives "post: u , param: p"; without a parameter, "get: u".
		if (POST_PARAM_NAME == null) return "get: " + UP_SERVER_URL;
		return "post: " + UP_SERVER_URL + " , param: " + POST_PARAM_NAME;
	}
	
	/**
	 * 记录方法名称,异步记录方法名称到日志中
	 */
	public static void asynRecordMethod(final String methodName) {
		// isInLoopTime runs last because, when it lets a call through, it also stores that call's
		// time.
		if (!isRecordButtonOpen) return;
		if (!isNeedRecordMethod(methodName)) return;
		// Taken before queueing, so the record carries the call time, not the time a pool thread
		// runs it.
		final Long nowTime = System.currentTimeMillis();
		if (isInLoopTime(methodName, nowTime)) return; // 如果在循环时机内,全部放弃
		
		try {
			THREAD_POOLS.execute(new Runnable() {
				
				@Override
				public void run() {
					doRecord(methodName, nowTime);
				}
			});
		} catch (Exception e) {
			// The rejected record is dropped, but its time is already stored, so the method stays
			// blocked for the rest of the window.
			logger.info("THREAD_POOLS is full," + "so not continue do," + "e:" + e.getMessage());
		}
		
	}
	
	// =========================== 以下为私有方法 ============================== 
	/**
	 * 判断是否方法需要被监控
	 */
	private static boolean isNeedRecordMethod(String methodName) {
		// An empty list records every method; otherwise the name must match an entry exactly, case
		// included.
		if (RECORD_METHOD_LIST.isEmpty()) return true;
		return RECORD_METHOD_LIST.contains(methodName);
	}
	
	/**
	 * Returns true when this method was recorded less than loopTime ms ago; when it returns false
	 * it has already stored nowTime as the method's last record time.
	 */
	private static boolean isInLoopTime(String methodName, Long nowTime) {
		Long lastRecordTime = METHOD_RECORD_TIME_MAP.get(methodName);
		// This unlocked check handles the common case of a call inside the window without taking
		// the lock.
		if (lastRecordTime != null && (nowTime - lastRecordTime) < loopTime) return true;
		
		synchronized (methodName.intern()) {
			Long synRecordTIme = METHOD_RECORD_TIME_MAP.get(methodName);
			// Re-read under the name's lock (one per name, as interned) so that only the first
			// caller in a window stores its time. E.g. with loopTime 2000 and last 10000, now
			// 11500 skips and 12000 records.
			if (synRecordTIme != null && (nowTime - synRecordTIme) < loopTime) {
				return true;
			} else {
				METHOD_RECORD_TIME_MAP.put(methodName, nowTime);
				return false;
			}
		}
	}
	
	/**
	 * 上报给截控平台的实体方法 ,记录 , 本机Ip+methodName+方法的调用时间(毫秒)
	 * @param methodName
	 */
	private static void doRecord(String methodName, Long recordTime) {
		// E.g. "ip<=>query<=>12000": local IP, method name and call time in ms joined by "<=>".
		String recordMsg = SystemUtil.getLocalIp() + SPLIT_STR + methodName +SPLIT_STR + recordTime;
		recordLogger.info(recordMsg);
		// 真正上报给 监控平台
		if (UP_SERVER_URL == null || "".equals(UP_SERVER_URL)) return;
		
		// These settings are read when the pool thread runs the task, so a config change after
		// sampling applies to this record.
		if (IS_POST) {
			Map<String,String> params = new HashMap<String,String>(1);
			// POST sends a single parameter, named by post_param, holding the message.
			params.put(POST_PARAM_NAME, recordMsg);
			HttpUtil.doPost(UP_SERVER_URL, params);
		} else {
			// In GET mode the URL is a format pattern; its %s receives the record message, URL-encoded.
			String url = String.format(UP_SERVER_URL, URLEncoder.encode(recordMsg, StandardCharsets.UTF_8));
			HttpUtil.doGet(url);
		}
	}
	
	
}
