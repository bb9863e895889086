/*
 * Handles Tencent open SDK callbacks for this activity. onCreate builds an IWXAPI and passes it
 * the launch intent, and onNewIntent passes any later intent, so the SDK calls back onReq or
 * onResp here. onResp logs the result code, then sends a Message with what set to 6 to a Messenger
 * built from the binder held in ApiHelper.parcel, and closes the activity.
 */
package com.ralrovik.cameraconnectcast.aic.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import app.config.ApiHelper;
import app.config.AppKeys;

import com.ralrovik.cameraconnectcast.aic.R;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.logging.Logger;

/**
 * Receives the callbacks for requests and responses passed to payApi.handleIntent. Every response ends the
 * activity after notifying the shared messenger.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private static final String TAG = "WXPayEntryActivity";

	private IWXAPI payApi;

	@Override
	public void onReq(BaseReq request) {
		Log.d(TAG, "request ");
	}

	@Override
	public void onResp(BaseResp response) {
		Log.d(TAG, "onPayFinish, errCode = " + response.errCode + " type=" + response.getType() + " transaction=" + response.transaction);

		// Notify the messenger whose binder is stored in the shared parcel
		Message toGps = new Message();
		toGps.what = 6;
		// The parcel is shared and may already have been read, so its position goes back to 0 so
		// that readStrongBinder reads the first object again.
		ApiHelper.parcel.setDataPosition(0);
		IBinder binder = ApiHelper.parcel.readStrongBinder();
		Messenger messenger = new Messenger(binder);
		try {
			messenger.send(toGps);
		} catch (RemoteException re) {
			Logger.log("RemoteException");
		}
		// The activity closes after every response, even when sending the message throws
		// RemoteException.
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);
		Log.d(TAG, "appId=" + AppKeys.getAccessToken());
		Intent intent = getIntent();

		// The API uses the same value that is logged as appId above, and is kept in payApi so
		// onNewIntent can reuse it.
		payApi = WXAPIFactory.createWXAPI(this, AppKeys.getAccessToken());
		payApi.handleIntent(intent, this);
		Log.d(TAG, "pay create");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The newer intent is stored with setIntent so getIntent returns it, and it is dispatched
		// through the existing payApi.
		setIntent(intent);
		payApi.handleIntent(intent, this);
		Log.d(TAG, "pay new intent");
	}
}
