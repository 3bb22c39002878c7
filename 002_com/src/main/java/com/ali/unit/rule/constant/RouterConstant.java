package com.ali.unit.rule.constant;

/**
 * 启动和运行的常量
 */
public class RouterConstant {
	
	/**
	 * diamond用于单元化路由的公共groupId,为方便使用,所有和路由相关的diamond配置都存在此groupId
	 */
	public static final String COMMON_GROUP_ID = "UNITROUTER_GROUP";

	/**
	 * diamond配置读超时时间,单位ms
	 */
	public static final int DIAMOND_READ_TIME_OUT = 5000;
	
	/**
	 * 中心节点单元名
	 */
	public static final String CENTER_UNIT_NAME = "CENTER";
	
	/**
	 * router相关开关配置中,"="替换成"<=>"
	 */
	public static final String K_V_SPLIT = "<=>";
	
	/**
	 * 开关打开时的配置值
	 */
	public static final String BUTTON_OPENED = "on";  
	
	/**
	 * vipserver上router对应的env的diamond地址
	 */
	public static final String ROUTER_VIP_ENV_DATA_ID = "com.ali.unit.router_vip_env";

	/**
	 * 控制是否应用vipserver的diamond地址
	 */
	public static final String VIPSERVER_OPEN_SWITCH_DATA_ID = "com.ali.unit.vip_switch";
	
	/**
	 * 记录方法的diamond地址
	 */
	public static final String RECORD_METHOD_DATA_ID = "com.ali.unit.record_method";
	
	/**
	 * 相同数据库单元地址
	 */
	public static final String TDDL_SAME_DB_UNIT_MAP_DATA_ID = "com.ali.unit.one_db_unit_map";
}
