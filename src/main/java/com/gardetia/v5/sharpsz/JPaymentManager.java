/*
 * Turns two broadcast actions into listener calls. GetPaymentReceiver wraps a listener in a new
 * receiver, and StartServer registers it on the manager's context for both actions. Each intent
 * that arrives becomes a JPaymentOrder holding its "goodsid" extra, and goes to onRequestPayment
 * or onReplyPayment by action. Every registered receiver gets each broadcast, so two started
 * receivers each call their own listener.
 */
package com.gardetia.v5.sharpsz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * The app's payment server: the plug-ins that run inside the app ask for a payment by
 * broadcast, and the receiver hands each order to the listener. Nothing is paid here.
 */
public class JPaymentManager {
	private static final String TAG = "JPaymentManager";
	private static final String ACTION_REQUEST_PAYMENT = "Gardetia_Request_Payment";
	private static final String ACTION_REPLY_PAYMENT = "Gardetia_Reply_Payment";
	private Context mContext;

	public interface JPaymentListener {
		void onRequestPayment(JPaymentOrder data);

		void onReplyPayment(JPaymentOrder data);
	}

	public static class JPaymentOrder {
		public String m_GoodsId;
	}

	public class JPaymentReceiver extends BroadcastReceiver {
		private JPaymentListener mListener;

		JPaymentReceiver(JPaymentListener listener) {
			mListener = listener;
		}

		/**
		 * Nothing reaches the listener until this has run, and nothing in this class unregisters
		 * the receiver afterwards.
		 */
		public void StartServer() {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_REQUEST_PAYMENT);
			filter.addAction(ACTION_REPLY_PAYMENT);
			// The exported flag exists from TIRAMISU on. RECEIVER_NOT_EXPORTED keeps broadcasts
			// from other apps out, while older versions register without a flag.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
				mContext.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				mContext.registerReceiver(this, filter);
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			JPaymentOrder order = new JPaymentOrder();
			// With no "goodsid" extra, m_GoodsId stays null and is passed on as is.
			order.m_GoodsId = intent.getStringExtra("goodsid");
			Log.e(TAG, TAG + " onReceive action=" + action + " goodsid=" + order.m_GoodsId);
			if (ACTION_REQUEST_PAYMENT.equals(action)) {
				mListener.onRequestPayment(order);
			} else if (ACTION_REPLY_PAYMENT.equals(action)) {
				mListener.onReplyPayment(order);
			}
		}
	}

	public JPaymentManager(Context context) {
		mContext = context;
	}

	public JPaymentReceiver GetPaymentReceiver(JPaymentListener listener) {
		return new JPaymentReceiver(listener);
	}
}
