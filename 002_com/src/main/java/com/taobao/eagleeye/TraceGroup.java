/*
 * Holds an application name plus three optional keys, each starting as an empty string. The key
 * setters return this so calls can chain, as in new TraceGroup(app).key1(a).key2(b), and toString
 * prints all four values.
 */
package com.taobao.eagleeye;

public class TraceGroup {

	private final String appName;
	private  String key1="";
	private  String key2="";
	private  String key3="";
	public TraceGroup(String appName){
		this.appName=appName;
	}

	@Override
	public String toString() {
		return "TraceGroup [appName=" + appName + ", key1=" + key1 + ", key2="
				+ key2 + ", key3=" + key3 + "]";
	}

	public String getAppName() {
		return appName;
	}

	public TraceGroup key1(String key1) {
		this.key1 = key1;
		return this;
	}

	public String getKey1() {
		return key1;
	}

	public TraceGroup key2(String key2) {
		this.key2 = key2;
		return this;
	}

	public String getKey2() {
		return key2;
	}
	
	public TraceGroup key3(String key3) {
		this.key3 = key3;
		return this;
	}
	
	public String getKey3() {
		return key3;
	}

}
