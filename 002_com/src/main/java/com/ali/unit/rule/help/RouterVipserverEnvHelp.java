/*
 * Maps environment tags received from vipserver to standard unit names. The map comes from a
 * diamond config of ";"-separated "tag<=>unit" pairs, upper-cased on both sides and swapped in
 * whole. RouterVipEnvListener re-parses it when the text changes. Tags absent from the map resolve
 * to CENTER. A failure reading the config ends the process only when VipserverHelp reports
 * vipserver open; otherwise the failure is ignored.
 */
package com.ali.unit.rule.help;

import com.ali.unit.rule.constant.ErrorCode;
import com.ali.unit.rule.constant.RouterConstant;
import com.ali.unit.rule.util.DiamondUtil;
import com.ali.unit.rule.util.LogStaticUtil;
import com.taobao.middleware.logger.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.apache.flink.shaded.com.taobao.diamond.mq.manager.ManagerListener;

/**
 * 此工具类,用于支持 使用vipserver的环境 到 标准单元名称的环境转换,目的是将服务中心推送过来的unitTag和各应用自己的单元数据对应起来 
 */
public class RouterVipserverEnvHelp {
	
	private static Logger logger = LogStaticUtil.initLog(RouterVipserverEnvHelp.class, "vip/router_vip_env");
	
	/**
	 * Volatile and replaced whole on each parse, so lookups see either the old map or the new one.
	 */
	private static volatile ConcurrentHashMap<String, String> VIP_UNIT_ENV_MAP = new ConcurrentHashMap<String, String>();
	
	private static String currentRouterVipStr = null;
	
	static {
		logger.info("start RouterVipserverEnvHelp static");
		DiamondUtil.getDiamondStrAndSetListener(
				RouterConstant.ROUTER_VIP_ENV_DATA_ID,
				RouterConstant.COMMON_GROUP_ID, new RouterVipEnvListener(),
				new DiamondUtil.CallBack() {
					@Override
					public void doProcess(String diamondStr) {
						setVipUnitEnvMapChanged(diamondStr);
					}

					@Override
					public void doException(Exception e) {
						// With vipserver off the failure is ignored; with it on, the process exits
						// with status -1.
						if (!VipserverHelp.isVipserverOpen()) return;
						logger.error(ErrorCode.STATIC_EXCEPTION,
								"RouterVipserverEnvHelp static fail."
										+ e.getMessage(), e);
						e.printStackTrace();
						System.exit(-1);
					}
				});
		
		// These identity pairs go into whichever map is current at this point, overwriting any
		// configured pair with the same key; the next config change replaces the map and drops
		// them.
		VIP_UNIT_ENV_MAP.put("CENTER",   "CENTER");
		VIP_UNIT_ENV_MAP.put("UNSHYUN",  "UNSHYUN");
		VIP_UNIT_ENV_MAP.put("UNSZYUN",  "UNSZYUN"); 
		VIP_UNIT_ENV_MAP.put("UNSZ",     "UNSZ");
		VIP_UNIT_ENV_MAP.put("UNZBYUN",  "UNZBYUN");
		VIP_UNIT_ENV_MAP.put("UNZBMIX",  "UNZBMIX");
		VIP_UNIT_ENV_MAP.put("UNZBMIX25G", "UNZBMIX25G");
		logger.info("end RouterVipserverEnvHelp static");
	}
	
	private static class RouterVipEnvListener implements ManagerListener {
		@Override
		public void receiveConfigInfo(String routerVipStr) {
			// Null after null, or the same text again, is ignored so only real changes rebuild the
			// map.
			if(routerVipStr == null && currentRouterVipStr == null) return;
			if(routerVipStr != null && currentRouterVipStr != null && routerVipStr.equals(currentRouterVipStr)) return;
			setVipUnitEnvMapChanged(routerVipStr);
		}
		@Override
		public Executor getExecutor() {
			return null;
		}
	}
	
	private synchronized static void setVipUnitEnvMapChanged(String diamondStr) {
		logger.info("setVipUnitEnvMapChanged, old: [" + currentRouterVipStr + "] ,new: [" + diamondStr + "]");
		// A null config only forgets the stored text; the current map stays in use.
		if (diamondStr == null) {
			currentRouterVipStr = null;
			return;
		}
		diamondStr = diamondStr.replaceAll(" +", "").replace("：", ":").replace("；", ";"); // 去掉空格和中文符号
		ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>(16);
		String[] kvArray = diamondStr.split(";");
		for (String kvStr : kvArray) {
			if ("".equals(kvStr)) continue;
			String[] vipRouterArray = kvStr.split(RouterConstant.K_V_SPLIT);
			if (vipRouterArray.length != 2) {
				logger.info("[error] vipRouter not is k-v structure。str:" + kvStr);
				continue;
			}
			// Both sides upper-cased, e.g. "unsh<=>unsz" stores UNSH to UNSZ; pairs that do not
			// split into two parts are skipped.
			map.put(vipRouterArray[0].toUpperCase(), vipRouterArray[1].toUpperCase());
		}
		
		VIP_UNIT_ENV_MAP = map;
		// The normalized text is stored, so incoming text with spaces or full-width marks never
		// equals it and is parsed again.
		currentRouterVipStr = diamondStr;
		logger.info("RouterVipserverEnvHelp : current VIP_UNIT_ENV_MAP  is " + VIP_UNIT_ENV_MAP);
		logger.info("RouterVipserverEnvHelp : current currentRouterVipStr is " + currentRouterVipStr);
	}
	
	
	/**
	 * 根据通过vipserver获得的环境名获得真正标准单元名称
	 * @param  vipUnitName 从vipserver获得的唯一名称,大小写均可
	 * @return 已配置的单元,返回大写的单元名称
	 *         未配置的单元,返回"CENTER"
	 *         配置值为空或入参为空,返回null
	 */
	public static String getRouterUnitNameByVipTagName(String vipUnitName) {
		// Spaces are stripped before the empty check, e.g. " unsh " looks up UNSH, while an
		// all-space tag returns null.
		if(vipUnitName == null || "".equals(vipUnitName = vipUnitName.replaceAll(" +", ""))) return null;
		vipUnitName = vipUnitName.toUpperCase();
		String unitName = VIP_UNIT_ENV_MAP.get(vipUnitName);
		// Unmapped tags fall back to CENTER; a mapped value that DiamondUtil.isNullStr rejects
		// gives null.
		if (unitName == null) return RouterConstant.CENTER_UNIT_NAME;
		if (DiamondUtil.isNullStr(unitName)) return null;
		return unitName.toUpperCase();
	}
	
	
	public static ConcurrentHashMap<String, String> getVipUnitEnvMap() {
		// Returns the live map, not a copy, so a caller's edits affect lookups until the next
		// config replaces it.
		return VIP_UNIT_ENV_MAP;
	}
	
}
