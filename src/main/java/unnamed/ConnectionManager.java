/*
 * Shows a dialog with a QR bitmap, a countdown tip and a cancel button, assembled by the nested
 * ConnectionListener. Its setters must run before build(), which reads the bitmap, duration and
 * interval and creates and starts the timer. When the countdown ends the QueryCallback receives
 * "2", and the cancel button stops the timer and sends "1"; dismiss() stops the timer and closes
 * the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallatix.vposzmc.R;

//迷你自定义对话框
public class ConnectionManager extends Dialog {

	public ConnectionManager(Context context, int theme) {
		super(context, theme);
	}

	public static class ConnectionListener {
		public Context context;

		public Button cancelButton;
		public TextView tipView;
		public QueryCallback listener;
		public ConnectionManager dialog;
		public Bitmap qrBitmap;
		/**
		 * Read only by build(), so set them before calling it.
		 */
		public long durationMillis = 0;
		public long intervalMillis = 0;
		public CountDownTimer timer;

		public ConnectionListener(Context context) {
			this.context = context;
		}

		public ConnectionManager build() {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// 实例化对话框
			final ConnectionManager dialog = this.dialog = new ConnectionManager(context,
					R.style.Dialog);
			// 加载对话框布局
			View layout = inflater.inflate(R.layout.dialog, null);
			dialog.addContentView(layout, new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
			layout.setMinimumWidth(600);
			layout.setMinimumHeight(600);
			layout.setBackgroundResource(R.drawable.test1);
			dialog.setContentView(layout);
			ImageView qrImage = (ImageView) layout
					.findViewById(R.id.imageViewQ);
			// A bitmap left unset is null here and the image view shows nothing.
			qrImage.setImageBitmap(getBitmap());
			qrImage.setMaxWidth(260);
			qrImage.setMaxHeight(260);
			qrImage.setVisibility(View.VISIBLE);
			tipView = (TextView) layout.findViewById(R.id.tipTextView);
			cancelButton = (Button) layout.findViewById(R.id.cancelButton);

			// The countdown starts as soon as the dialog is built, not when it is shown.
			timer = new CountDownTimer(durationMillis, intervalMillis) {
				@Override
				public void onTick(long millisUntilFinished) {
					// Integer division truncates, e.g. 59,500 ms remaining shows as 59s.
					tipView.setText("支付剩余时间: " + millisUntilFinished / 1000 + "s");
				}

				@Override
				public void onFinish() {
					tipView.setText("二维码已失效!");
					// The listener must be set before the countdown ends, since it is dereferenced
					// here.
					listener.onResult("2");

					timer.cancel();
				}
			}.start();
			cancelButton.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Stopping the timer first keeps onFinish from also reporting "2"; the dialog
					// itself stays open.
					timer.cancel();
					listener.onResult("1");
				}
			});

			return dialog;// 最终返回这个dialog
		}

		public void dismiss() {
			// Only valid after build(), which creates both the timer and the dialog.
			timer.cancel();
			dialog.dismiss();
		}

		public Bitmap getBitmap() {						
			return this.qrBitmap;
		}

		public void setBitmap(Bitmap qrBitmap) {
			this.qrBitmap = qrBitmap;
		}

		public void setDurationMillis(long durationMillis) {
			this.durationMillis = durationMillis;
		}

		public void setIntervalMillis(long intervalMillis) {
			this.intervalMillis = intervalMillis;
		}

		public void setListener(QueryCallback listener) {

			this.listener = listener;
		}
	}
}
