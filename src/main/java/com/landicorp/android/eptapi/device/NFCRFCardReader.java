package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import unnamed.BinderStub;
import unnamed.CharsetDetector;
import unnamed.IdRegistry;

/**
 * Reader bound to one device name; handle stays 0 until polling starts and then holds the
 * IdRegistry key.
 */
public class NFCRFCardReader {
	/**
	 * 表示内部卡的类型，通常使用USERCARD
	 */
	public String cardType = "USERCARD";
	public MasterController controller;
	public String deviceName;

	/**
	 * 内部卡LED 控制定义
	 * 
	 */
	public enum LEDID {
		/**
		 * 黄灯
		 */
		YELLOW,
		/**
		 * 蓝灯
		 */
		BLUE,
		/**
		 * 绿灯
		 */
		GREEN,
		/**
		 * 红灯
		 */
		RED;
		
		LEDID() {
		}
	}

	public static abstract class PollCardListener extends BinderStub {
		
		public abstract NFCRFCardReader getReader();
		
		public abstract boolean isListening();
		
		public abstract void setReader(NFCRFCardReader reader);
		
		public abstract void setListening(boolean listening);
	}
	


	/**
	 * 创建实例
	 * 
	 */
	public NFCRFCardReader() {
		// Defaults to the same "USERCARD" type as the field initializer.
		this("USERCARD");
	}
	
	public NFCRFCardReader(String cardType) {
		controller = MasterController.getInstance();
		this.cardType = cardType;
	}
	

	
    public int handle = 0;
	/**
	 * 开启卡片插入检测
	 * <p>
	 * 该函数立即返回。
	 * 
	 * @param listener
	 * @throws RequestException
	 */
	public void startPollCard(PollCardListener listener) throws RequestException {
		if (listener == null) {
			throw new IllegalArgumentException("poll card listener should't be null");
		}
		// Only one active poll per reader: a live IdRegistry entry for the current handle means
		// polling is still running.
		if(IdRegistry.lookup(handle) != null) {//设备已经在轮询中
			throw new RequestException("nfc reader is busy");
		}
		// Locks the listener so two readers cannot both claim it at once; a listener already
		// listening for a different reader is rejected.
		synchronized (listener) {
			if(listener.isListening() && listener.getReader() != this) {
				throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
			}			
			listener.setReader(this);
			listener.setListening(true);
			listener.setDeviceName(deviceName);
		}
		// The handle is stored before the request is sent, so stopPolling can find this poll even
		// if the request fails.
		handle = IdRegistry.allocateFor(listener);
		synchronized (readerGroups) {
			if(!readerGroups.containsKey(deviceName)) {
				readerGroups.put(deviceName, new HashMap<String, NFCRFCardReader>());
			}
			readerGroups.get(deviceName).put(cardType, this);
		}
		Parcel parcel = Parcel.obtain();
		// The card type goes into the request as a byte array through CharsetDetector.
		parcel.writeByteArray(CharsetDetector.toBytes(cardType));
		try {
			controller.registerListener(deviceName, listener);
			controller.request(deviceName,
					3844, parcel, listener);
		} finally {
			// Recycles the parcel whether or not the request throws, returning it to the Parcel
			// pool.
			parcel.recycle();
		}
	}
	
	public static Map<String,Map<String, NFCRFCardReader>> readerGroups = new HashMap<String,Map<String, NFCRFCardReader>>();
	
	/**
	 * 停止该设备上所有读卡器的轮询。<br/>
	 * @param deviceName 设备名称
	 */
	public static void stopPolling(String deviceName) {
		synchronized (readerGroups) {
			if(readerGroups.containsKey(deviceName)) {
				// The whole device group is removed at once, so a later call for the same device
				// finds nothing.
				Collection<NFCRFCardReader> readers = readerGroups.remove(deviceName).values();
				for(NFCRFCardReader reader : readers) {
					if(reader != null) {
						Integer pollHandle = IdRegistry.remove(reader.handle);
						if(pollHandle == null) {
							// A reader with no poll entry is skipped; the later ones are still cancelled.
							continue;
						}
						MasterController.getInstance().cancelRequest(reader.deviceName, pollHandle);
					}
				}
			}
		}
	}
	
}
