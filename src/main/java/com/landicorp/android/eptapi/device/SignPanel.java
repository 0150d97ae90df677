/*
 * Keeps sign panels grouped by device name and then by a string key in one static map. Releasing a
 * device drops its whole group and cancels each panel's request. A panel's handle is the key
 * removed from IdRegistry, and that removal yields the handle passed to cancelRequest.
 */
package com.landicorp.android.eptapi.device;

import com.landicorp.android.eptapi.service.MasterController;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import unnamed.IdRegistry;

/**
 * 电子签名设备。
 */
public class SignPanel {
	public enum SignCmd {
		CHECKSIGNED,
		LANGUAGE,
		DATAFORMAT,
		DEJBIGDATAFMT,
		CALLBRATE,
		STORAGE,
		SETPENTHICK,
	}
	
	public static Map<String, Map<String, SignPanel>> panelGroups = new HashMap<String, Map<String, SignPanel>>();
	
	/**
	 * 释放签名设备。
	 * 
	 * @param deviceName 设备名称
	 */
	public static void release(String deviceName) {
		// Holding the map lock means two concurrent releases of one device cannot both find and
		// cancel the same group.
		synchronized (panelGroups) {
			if(panelGroups.containsKey(deviceName)) {
				Collection<SignPanel> panels = panelGroups.remove(deviceName).values();
				for(SignPanel panel : panels) {
					if(panel != null) {
						Integer pollHandle = IdRegistry.remove(panel.handle);
						if(pollHandle == null) {
							// A panel with no poll entry is skipped; the later ones are still cancelled.
							continue;
						}
						MasterController.getInstance().cancelRequest(deviceName, pollHandle);
					}
				}
			}
		}
	}
	
	public enum ESP_RES_CMD{
		START,
		HANDSHAKE,
		NUMS;
	}
	
	public int handle;	

}
