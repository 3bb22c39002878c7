package com.taobao.eagleeye;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 业务日志构建器, 以 xu 为 appId 输出到 EagleEye 业务日志
 */
public final class Xu {
	
	/**
	 * KV分隔符
	 */
	static final char KV_SEPARATOR='\u0001';
	
	/**
	 * 字段分隔符
	 */
	static final char SEPARATOR='\u0012';

	/**
	 * appId
	 */
	static final String APPID="xu";
	
	private final String logKey;

	private Long userId;

	private String userNick;

	private String bizId;

	private Long operatorId;

	private String operateType;

	private String operateContent;

	private String opLevel;

	private String opItem;

	private String ip;

	private String umid;
	
	private Map<String, String> extendInfos;
	
	public Xu(String logKey){
		this.logKey=logKey;
	}
	
	public Xu userId(long userId){
		this.userId=userId;
		return this;
	}
	
	public Xu userNick(String userNick){
		this.userNick=userNick;
		return this;
	}
	
	public Xu bizId(String bizId){
		this.bizId=bizId;
		return this;
	}
	
	public Xu operatorId(Long operatorId){
		this.operatorId=operatorId;
		return this;
	}
	
	public Xu operateType(String operateType){
		this.operateType=operateType;
		return this;
	}
	
	public Xu operateContent(String operateContent){
		this.operateContent=operateContent;
		return this;
	}
	
	public Xu opLevel(String opLevel){
		this.opLevel=opLevel;
		return this;
	}
	
	public Xu opItem(String opItem){
		this.opItem=opItem;
		return this;
	}
	
	public Xu ip(String ip){
		this.ip=ip;
		return this;
	}
	
	public Xu umid(String umid){
		this.umid=umid;
		return this;
	}
	
	public Xu put(String key,String value){
		if(extendInfos==null){
			extendInfos=new LinkedHashMap<String,String>();
		}
		extendInfos.put(key, value);
		return this;
	}
	
	public void log(){
		StringBuilder sBuilder=new StringBuilder();
		EagleEyeCoreUtils.appendWithNullCheck(userId, "0", sBuilder);
		sBuilder.append(SEPARATOR);
		EagleEyeCoreUtils.appendWithBlankCheck(bizId, "", sBuilder);
		sBuilder.append(SEPARATOR);
		EagleEyeCoreUtils.appendWithNullCheck(operatorId, "0", sBuilder);
		sBuilder.append(SEPARATOR);
		EagleEyeCoreUtils.appendWithBlankCheck(operateType, "", sBuilder);
		sBuilder.append(SEPARATOR);
		EagleEyeCoreUtils.appendLog(operateContent, sBuilder,'|');
		sBuilder.append(SEPARATOR);
		EagleEyeCoreUtils.appendWithBlankCheck(userNick, "", sBuilder);
		sBuilder.append(SEPARATOR);
		EagleEyeCoreUtils.appendWithBlankCheck(opLevel, "", sBuilder);
		sBuilder.append(SEPARATOR);
		EagleEyeCoreUtils.appendWithBlankCheck(opItem, "", sBuilder);
		sBuilder.append(SEPARATOR);
		EagleEyeCoreUtils.appendWithBlankCheck(ip, "", sBuilder);
		sBuilder.append(SEPARATOR);
		EagleEyeCoreUtils.appendWithBlankCheck(umid, "", sBuilder);
		
		if(null != extendInfos && extendInfos.size()>0){
			for(Map.Entry<String, String> entry : extendInfos.entrySet()){
				String key = entry.getKey();
				if(EagleEyeCoreUtils.isNotBlank(key)){
					Object value=entry.getValue();
					sBuilder.append(SEPARATOR).append(key).append(KV_SEPARATOR);
					if(value!=null){
						EagleEyeCoreUtils.appendWithBlankCheck(value.toString(), "", sBuilder);	
					}
				}
			}
		}
		EagleEye.businessTag(APPID, logKey, sBuilder.toString());
	}

}
