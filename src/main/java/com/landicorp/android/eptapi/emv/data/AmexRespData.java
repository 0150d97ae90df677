/*
 * Narrows CStruct's clone to this type, returning null after printing the trace if copying is
 * refused.
 */
package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.utils.CStruct;

public class AmexRespData extends CStruct {
	

	@Override
	public AmexRespData clone() {
		AmexRespData o = null;
		try {
			o = (AmexRespData) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return o;
	}

}
