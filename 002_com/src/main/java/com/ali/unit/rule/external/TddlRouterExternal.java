/*
 * Gives tddl a sequence count and a unit's position among the units reported by Router. The count
 * is the number of units, or 1 when none are available. A unit's index is its position in the unit
 * names sorted as strings, after the upper-cased name is redirected through a same-db mapping.
 * That mapping is read from diamond at class load and replaced whole on each change. Index lookups
 * return -1 on failure.
 */
package com.ali.unit.rule.external;

import com.ali.unit.rule.Router;
import com.ali.unit.rule.constant.ErrorCode;
import com.ali.unit.rule.constant.RouterConstant;
import com.ali.unit.rule.util.DiamondUtil;
import com.ali.unit.rule.util.LogStaticUtil;
import com.ali.unit.rule.util.StringUtils;
import com.taobao.middleware.logger.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * tddl对外的接口
 */
public class TddlRouterExternal {
	
	/**
	 * tddl调用接口,返回当前路由中流单元的最大个数
	 * 为了兼容老的逻辑,此方式,始终返回机房个数,如果获取路由失败,返回1
	 */
	public static int getSequenceCounts() {
		Set<String> allUnits = Router.getUnits();
		// An unavailable or empty unit set still yields 1, so the count is always at least 1.
		if (allUnits == null || allUnits.size() == 0) return 1;
		return allUnits.size();
	}
	
	/**
	 * tddl调用接口,返回当前单元的顺序号
	 * 为了兼容老的逻辑,此方式,始终返回当前机房的index,如果获取路由失败,返回-1
	 */
	public static int getSequenceIndex() {
		String currentUnit = Router.getCurrentUnit();
		if (currentUnit == null) return -1;
		return getSequenceIndex(currentUnit);
	}
	
	/**
	 * 底层调用方法,返回的index和当前机房的命令规则有关
	 * 同时,如果此机房相同映射表中,如果将此单元号替换成了其他单元号,则以其他单元号为准
	 * @return 返回-1,表示出错
	 */
	public static int getSequenceIndex(String unitName) {
		// A blank argument falls back to the current unit; if that is also blank, -1 is returned.
		if (StringUtils.isBlank(unitName)) unitName = Router.getCurrentUnit();
		if (StringUtils.isBlank(unitName)) return -1;
		Set<String> units = Router.getUnits();
		if (units == null) return -1;
		// The TreeSet sorts names in natural String order, which getUnitIndexFromUnits needs; e.g.
		// {UNB, CENTER, UNA} orders as CENTER, UNA, UNB, so UNB gets index 2.
		TreeSet<String> orderUnits = new TreeSet<String>();
		orderUnits.addAll(units);
		if (orderUnits.size() == 0) return -1;
		
		unitName = unitName.toUpperCase();
		
		// If the map sends this unit to another unit, that unit's index is used; a blank mapping
		// keeps the name itself.
		String actualUnitName = UNIT_IN_SAME_DB_MAP.get(unitName);
		if (StringUtils.isBlank(actualUnitName)) actualUnitName = unitName;
		
		Integer unitIndex = getUnitIndexFromUnits(orderUnits, actualUnitName);
		if (unitIndex != null) {
			return unitIndex;
		}
		
		//对于actualUnitName替换后中心节点单元,可能还要继续接着使用原先的单元index
		if (!actualUnitName.equalsIgnoreCase(unitName)) {
			// The mapped unit was not among the units, so the index of the name as given is tried
			// instead.
			unitIndex = getUnitIndexFromUnits(orderUnits, unitName);
			if (unitIndex != null) return unitIndex;
		}
		
		return -1;
	}
	
	/**
	 * 保存在map中的根据单元维度控制相同库的单元集合
	 * 出于防范修改的考虑,返回副本
	 */
	public static Map<String, String> getCurrentUnitInSameDbMap() {
		return new ConcurrentHashMap<String, String>(UNIT_IN_SAME_DB_MAP);
	}
	
	private static Logger logger = LogStaticUtil.initLog(TddlRouterExternal.class, "external/tddl_router");
	
	/**
	 * Replaced, never edited, on each config change; volatile so readers on other threads see the
	 * newest map.
	 */
	private static volatile Map<String, String> UNIT_IN_SAME_DB_MAP = new ConcurrentHashMap<String, String>(16);

	// 读取相同库单元映射,同时设置diamond监听
	static {
		logger.info("start TddlRouterExternal static");
		// Config text arriving through doProcess replaces the mapping; a failure is only logged,
		// so the current map stays in use.
		DiamondUtil.getDiamondStrAndSetListener(
				RouterConstant.TDDL_SAME_DB_UNIT_MAP_DATA_ID,
				RouterConstant.COMMON_GROUP_ID, new DiamondUtil.CallBack() {
					@Override
					public void doProcess(String diamondStr) {
						setUnitInSameDbMap(diamondStr);
					}

					@Override
					public void doException(Exception e) {
						logger.error(ErrorCode.STATIC_EXCEPTION,
								"TddlRouterExternal static fail."
										+ e.getMessage(), e);
					}
				});
	}
	
	/**
	 * 更新相同库单元映射
	 */
	private static synchronized void setUnitInSameDbMap(String diamondStr) {
		// A null config resets to an empty map, so every unit is looked up under its own name.
		if (diamondStr == null) {
			UNIT_IN_SAME_DB_MAP = new ConcurrentHashMap<String, String>(16);
		} else {
			Map<String, String> newMap = DiamondUtil.changeDiamondValueToKVMAp(diamondStr);
			UNIT_IN_SAME_DB_MAP = newMap;
		}
		
		logger.info("TddlRouterExternal : current UNIT_IN_SAME_DB_MAP  is " + UNIT_IN_SAME_DB_MAP);
	}
	
	
	
	/**
	 * 返回此单元在所有 units中的顺序,未找到,返回null
	 * 注意: 必须是增序的treeSet
	 */
	private static Integer getUnitIndexFromUnits(TreeSet<String> orderUnits, String actualUnitName) {
		// Counts from 0 in the set's ascending order, matching names without regard to case.
		Iterator<String> i = orderUnits.iterator();
		int index = 0;
		while(i.hasNext()) {
			if (i.next().equalsIgnoreCase(actualUnitName)) {
				return index;
			}
			index++;
		}
		return null;
	}
}
