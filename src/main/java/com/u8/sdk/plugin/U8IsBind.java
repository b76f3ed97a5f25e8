/*
 * Wraps a lazily created singleton around a real-name verification plugin that init loads from the
 * plugin factory; until init supplies a plugin, both queries return false instead of delegating to
 * it.
 */
package com.u8.sdk.plugin;

import com.u8.sdk.IIsBind;
import com.u8.sdk.PluginFactory;

/**
 * 实名认证接口类
 *
 */
public class U8IsBind {

	private static U8IsBind instance;
	
	private IIsBind isbindPlugin;
	
	private U8IsBind(){

	}
	
	public static U8IsBind getInstance() {
		
		if(instance == null) {
			instance = new U8IsBind();
		}
		return instance;
	}
	
	public void init() {
		// The id 7 goes to the factory unchanged, and the cast throws if the returned object is
		// not null and not an IIsBind.
		isbindPlugin = (IIsBind)PluginFactory.getInstance().initPlugin(7);
	}

	public boolean isSupport(String method){
		if(this.isbindPlugin == null){
			return false;
		}
		return this.isbindPlugin.isSupportMethod(method);
	}

	/**
	 * 是否实名认证
	 * @return true：已经实名认证 false：没有实名认证
     */
	public boolean isBindIdCard(){
		if(this.isbindPlugin == null){
			return false;
		}
		return this.isbindPlugin.isBindIdCard();
	}
}
