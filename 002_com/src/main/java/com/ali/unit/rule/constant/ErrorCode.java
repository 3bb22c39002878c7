/*
 * Defines the problem codes written to logs so monitoring can match them: each is the shared
 * "router_" prefix plus a five-digit number, e.g. POST_EXCEPTION is "router_00002".
 */
package com.ali.unit.rule.constant;

/**
 * 用于打印在日志中的问题码，方便监控报警
 */
public class ErrorCode {

	private final static String HEADER_STR = "router_";
	
	public final static String GET_EXCEPTION = HEADER_STR + "00001";           // 没有处理掉的get Exception

	public final static String POST_EXCEPTION = HEADER_STR + "00002";          // 没有处理掉的post Exception

	public final static String STATIC_EXCEPTION = HEADER_STR + "00100";        // 静态初始化异常

	public final static String USERS_PARSE_EXCEPTION = HEADER_STR + "00200";   // 解析users-XX文件的异常
	
	public final static String GET_DIAMOND_CONFIG_EXCEPTION = HEADER_STR + "00300";  // 获取diamond配置异常


}
