/*
 * Service whose every bind returns the one ICardSwipe stub created with this service instance.
 */
package com.tallatix.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import unnamed.CardSwipeImpl;
import unnamed.ICardSwipe;

public class SwipeCardService extends Service {
	 
	public ICardSwipe.Stub binder = new CardSwipeImpl();

	@Override
	public IBinder onBind(Intent intent) {
		
		return binder;
	}
	
}
