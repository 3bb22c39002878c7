/*
 * Exposes EagleEye controls as text commands. Each underscore-prefixed method reads or changes a
 * switch or setting on EagleEye and returns the result as a string, with setters returning "OK".
 * Both getHelp variants return the same text whatever app name is passed.
 */
package com.taobao.eagleeye;

import com.taobao.pandora.api.CommandProvider;
import com.taobao.pandora.common.domain.ModuleStatus;

@Deprecated
public class PandoraCommondProvider implements CommandProvider{

   private static final String OK="OK";
	
	/**
	 * Built once when the class loads. The sampling line documents the rule stated for
	 * setSamplingInterval: 2 to 9999 means one in x is sampled, and any other value means all are
	 * sampled.
	 */
	private static final String HELP_MESSAGE=new StringBuilder()
	     .append("pwd                     Get EagleEye location\r\n")
	     .append("isBizOff                Check if biz log off\r\n")
	     .append("turnBizOff              Turn biz log off\r\n")
	     .append("turnBizOn               Turn biz log on\r\n")
	     .append("isRpcOff                Check if rpc log off\r\n")
	     .append("turnRpcOff              Turn rpc log off\r\n")
	     .append("turnRpcOn               Turn rpc log on\r\n")
	     .append("samplingInterval        Get sampling interval\r\n")
	     .append("setSamplingInterval x   Set sampling interval to x\r\n")
	     .append("                        ([2, 9999]: 1/x; other value: all sampled)\r\n")
	     .append("indexes                 Export indexes\r\n")
	     .toString(); 
	
	@Override
	public String getHelp() {
		return HELP_MESSAGE;
	}

	@Override
	public String getHelp(String appname) {
		return HELP_MESSAGE;
	}
	
	public String _pwd(){
		return EagleEye.CLASS_LOCATION;
	}
	
	public String _isBizOff(){
		return String.valueOf(EagleEye.isBizOff());
	}
	
	public String _turnBizOff(){
		EagleEye.turnBizOff();
		return OK;
	}
	
	public String _turnBizOn(){
		EagleEye.turnBizOn();
		return OK;
	}
	
	public String _isRpcOff(){
		return String.valueOf(EagleEye.isRpcOff());
	}
	
	public String _turnRpcOff(){
		EagleEye.turnRpcOff();
		return OK;
	}

	@Override
	public ModuleStatus _status() {
		return null;
	}
	
	public String _turnRpcOn(){
		EagleEye.turnRpcOn();
		return OK;
	}
	
	public String _samplingInterval(){
		return String.valueOf(EagleEye.getSamplingInterval());
	}
	
	/**
	 * Non-numeric input makes parseInt throw, and any exception from setSamplingInterval is caught
	 * as well. The exception message is returned instead of "OK", so a failure comes back as
	 * command output and does not propagate; "abc", for example, returns the parse error text.
	 */
	public String _setSamplingInterval(String interval) {
		try{
			int v=Integer.parseInt(interval);
			EagleEye.setSamplingInterval(v);
			return OK;
		}catch (Exception e) {
			return e.getMessage();
		}
		
	}
	
	public String _indexes() {
		return EagleEye.exportIndexes();
	}
	
}
