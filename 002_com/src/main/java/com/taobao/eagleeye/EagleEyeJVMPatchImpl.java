/*
 * Adapts EagleEye's RPC-context calls to the IEagleEye interface. setupInstance publishes the
 * shared singleton into EagleEyeHolder and must run first; each interface method then forwards
 * straight to EagleEye.
 */
package com.taobao.eagleeye;

import jvm.EagleEyeHolder;
import jvm.IEagleEye;

final class EagleEyeJVMPatchImpl implements IEagleEye{

private static final EagleEyeJVMPatchImpl instance=new EagleEyeJVMPatchImpl();
	
	//use private constructor to avoid instance creation for other class
	private EagleEyeJVMPatchImpl(){}
	
	public static IEagleEye setupInstance() {
		EagleEyeHolder.instance=instance;
		return instance;
	}
	
	@Override
	public Object exportRpcContext() {
		return EagleEye.currentRpcContext();
	}

	@Override
	public void importRpcContext(Object ctx) {
		EagleEye.setRpcContext(ctx);
	}

	@Override
	public void clearRpcContext() {
		EagleEye.clearRpcContext();
	}

}
