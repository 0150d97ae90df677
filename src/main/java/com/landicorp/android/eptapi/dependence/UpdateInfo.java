/*
 * Carries three strings about an update (system version, module and target) as a serializable bean
 * whose public fields can also be set directly, and renders them as a small tagged text block.
 */
package com.landicorp.android.eptapi.dependence;

import java.io.Serializable;

public class UpdateInfo implements Serializable {
	
	/**
	 * 系统版本
	 */
	public String systemVersion;
	/**
	 * 模块名称
	 */
	public String module;
	
	public String updateTo;

	public static final long serialVersionUID = 1L;
	
	public UpdateInfo(){
		
	}
	
	public String getSystemVersion() {
		return systemVersion;
	}

	public String getModule() {
		return module;
	}
	
	public String getUpdateTo(){
		return updateTo;
	}

	public void setSystemVersion(String systemVersion) {
		this.systemVersion = systemVersion;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public void setUpdateTo(String updateTo) {
		this.updateTo = updateTo;
	}

	@Override
	public String toString() {
		// The order is fixed as module, updateTo, systemVersion, each on its own tab-indented
		// line; a null field appears as the text null.
		return new StringBuffer().append("<update>").append("\n")
				.append("\t<module>").append(module).append("</module>").append("\n")
				.append("\t<updateTo>").append(updateTo).append("</updateTo>").append("\n")
				.append("\t<systemVersion>").append(systemVersion).append("</systemVersion>").append("\n")
				.append("</update>").toString();
	}
	
	

}
