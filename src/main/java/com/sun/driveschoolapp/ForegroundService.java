/*
 * Shows a new-trip alert as an ongoing foreground notification with Accept and Reject actions and
 * sends the user's answer to the server. Each action is an intent back to this service, dispatched
 * by its action string in onStartCommand. The start action builds the notification from
 * Constants.notificationContext, accept replies at once, reject opens a time-picker dialog through
 * a main-thread Handler, and stop tears the service down. Replies go out through
 * SendReplyToServer, an AsyncTask that calls a SOAP endpoint and stops the service once the server
 * answers. The handler and ButtonListener share the dialog, the tint drawable and the selected
 * time button through fields.
 */
package com.sun.driveschoolapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.sun.driveschoolapp.utils.FramePacket;

import java.lang.reflect.Method;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

	public class ForegroundService extends Service {

		private SendReplyToServer sendReply;
		ProgressDialog pDialog;
		private String SOAP_ACTION = "http://tempuri.org/GeneralService";

		public static final String PREFS_NAME = "Login";
		private static SharedPreferences prefrences;

		private Button 
		btn_1730, btn_1830, btn_1930, btn_2030, btn_2130,
		btn_2200, btn_2230, btn_2300, btn_2330, btn_2400, btn_0030,
		btn_customclose, btn_customok;

		/**
		 * Static, so at most one picker exists at a time: showAlert builds one only while this is
		 * null, and DismissAlertDialog sets it back to null.
		 */
		private static Dialog alertDialog = null;

		/**
		 * One orange-tinted border drawable, given to whichever time button is selected.
		 */
		private Drawable dr;
		private int Theme_DeviceDefault_Light_Dialog_Alert = AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;

		private String LOG_TAG = ForegroundService.class.getSimpleName();

		/**
		 * The selected time button; its text is the time sent with a rejection.
		 */
		private Button tempbutton;

		private String METHOD_NAME = "GeneralService";
		private String NAMESPACE = "http://tempuri.org/";
		private String URL = "https://www.service-host.example/FindMyCabAppV2/SchoolService.asmx";

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public void onCreate() {
			super.onCreate();

		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			// A sticky restart delivers no intent
			if (intent == null || intent.getAction() == null) {
				return START_STICKY;
			}
			if (intent.getAction().equals("com.sun.ntfmc.action.startforeground")) {

				Log.i(LOG_TAG, "Received Start Foreground Intent ");

				// Tapping the notification body opens the activity for the main action in a new,
				// cleared task.
				Intent notificationIntent = new Intent();
				notificationIntent.setAction("com.sun.ntfmc.action.main");
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
						notificationIntent, 0);

				Intent accIntent = new Intent(this, ForegroundService.class);
				accIntent.setAction("com.sun.ntfmc.action.accept");
				// Both action intents use request code 0 but have different actions, so they give
				// two separate PendingIntents rather than one replacing the other.
				PendingIntent PAccetIntent = PendingIntent.getService(this, 0,
						accIntent, 0);

				Intent rejIntent = new Intent(this, ForegroundService.class);
				rejIntent.setAction("com.sun.ntfmc.action.reject");
				PendingIntent PRejIntent = PendingIntent.getService(this, 0,
						rejIntent, 0);

				Bitmap icon = BitmapFactory.decodeResource(getResources(),
						R.drawable.mapssmall);

				// setOngoing keeps the notification from being swiped away while a reply is
				// pending.
				Notification notification = new NotificationCompat.Builder(this)
				.setContentTitle("School App").setTicker("School App")
				.setWhen(0).setContentText(Constants.notificationContext)
				.setSmallIcon(R.drawable.ic_statusbar_logo)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(Constants.notificationContext))
				.setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
				.setContentIntent(pendingIntent).setOngoing(true)
				.addAction(R.drawable.ic_content_clear, "Reject", PRejIntent).addAction(R.drawable.ic_action_done, "Accept", PAccetIntent)
				.build();

				// startForeground ties the notification with ID 101 to this service, so
				// stopForeground(true) removes it later.
				startForeground(101, notification);
			} else if (intent.getAction().equals("com.sun.ntfmc.action.accept")) {

				// Reloads the phone number and IMEI from the saved login preferences before the
				// reply is framed.
				readImeiEmpCode();

				// Accept sends 'NA' as its time; Reject sends the text of the chosen button.
				String sendReply_StudentAck = FramePacket.NotificationReply("Accept", "NA");

				sendReply = new SendReplyToServer();
				sendReply.execute(sendReply_StudentAck);
				
				collapsetheNotificaionBar();
			} else if (intent.getAction().equals("com.sun.ntfmc.action.reject")) {

				readImeiEmpCode();

				// A rejection needs a time, so no reply is sent here; mHandler shows the picker
				// instead.
				showTimePicker("Reject");
				collapsetheNotificaionBar();
			} else if (intent.getAction().equals("com.sun.ntfmc.action.stopforeground")) {

				Log.i(LOG_TAG, "Received Stop Foreground Intent");
				// Removes the notification and ends the service; a successful reply does the same.
				stopForeground(true);
				stopSelf();
			}
			return START_STICKY;
		}
		
		/**
		 * Reaches StatusBarManager by reflection: collapsePanels on API 17 and later, collapse
		 * before that. Any failure, such as a missing method or a denied permission, is swallowed
		 * and the shade stays open.
		 */
		private void collapsetheNotificaionBar() {
			try 
			{
				Object statusBarService  = getApplicationContext().getSystemService("statusbar");
				Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
				Method method;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					method = statusbarManager.getMethod("collapsePanels");
				}
				else{
					method = statusbarManager.getMethod("collapse");
				}
				method.invoke(statusBarService);
				
			} catch (Exception e) {

				e.toString();

			}
		}

		@SuppressLint("HandlerLeak")
		Handler mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					Bundle bundle = msg.getData();
					String serverMsg = bundle.getString("ServerMsg");
					showAlert(getApplicationContext(), serverMsg);

				} catch (Exception ex) {

				}
			}

			@SuppressLint("InflateParams")
			private void showAlert(Context context, String serverMsg) {
				// While a picker is open, a second Reject only collapses the shade.
				if (alertDialog == null) {
					try {
						ButtonListener bl = new ButtonListener();
						LayoutInflater inflater = LayoutInflater.from(context);
						View promptsView = inflater.inflate(R.layout.activity_timepicker, null);

						// The buttons must be bound first, because SetBackground needs btn_1730.
						defineButonEvents(promptsView, bl);
						// Highlight the 17:30 button by default
						dr = getResources().getDrawable(R.drawable.btnborder);
						dr.setColorFilter(getBaseContext().getResources().getColor(R.color.Orange), PorterDuff.Mode.SRC_ATOP);
						SetBackground(btn_1730, dr);

						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, Theme_DeviceDefault_Light_Dialog_Alert);
						alertDialogBuilder.setView(promptsView);
						alertDialog = alertDialogBuilder.create();
						// Back presses and outside taps do not close it; only the close and OK
						// buttons do, through DismissAlertDialog.
						alertDialog.setCancelable(false);
						// A service has no activity window, so the dialog uses a system-alert
						// window, which the platform allows only with the overlay permission.
						alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
						alertDialog.show();

					} catch (Exception e) {

						e.printStackTrace();
					}
				} else {
					collapsetheNotificaionBar();
				}

			}

			private void defineButonEvents(View v, ButtonListener bl) {

				btn_customok = (Button) v.findViewById(R.id.btn_popup_timepicker);
				btn_customclose = (Button) v.findViewById(R.id.btn_pop_close);

				btn_1730 = (Button) v.findViewById(R.id.btn_1730);
				btn_1830 = (Button) v.findViewById(R.id.btn_1830);
				btn_1930 = (Button) v.findViewById(R.id.btn_1930);
				btn_2030 = (Button) v.findViewById(R.id.btn_2030);
				btn_2130 = (Button) v.findViewById(R.id.btn_2130);
				btn_2200 = (Button) v.findViewById(R.id.btn_2200);
				btn_2230 = (Button) v.findViewById(R.id.btn_2230);
				btn_2300 = (Button) v.findViewById(R.id.btn_2300);
				btn_2330 = (Button) v.findViewById(R.id.btn_2330);
				btn_2400 = (Button) v.findViewById(R.id.btn_2400);
				btn_0030 = (Button) v.findViewById(R.id.btn_0030);

				btn_customclose.setOnClickListener(bl);
				btn_customok.setOnClickListener(bl);
				btn_1730.setOnClickListener(bl);
				btn_1830.setOnClickListener(bl);
				btn_1930.setOnClickListener(bl);
				btn_2030.setOnClickListener(bl);
				btn_2130.setOnClickListener(bl);
				btn_2200.setOnClickListener(bl);
				btn_2230.setOnClickListener(bl);
				btn_2300.setOnClickListener(bl);
				btn_2330.setOnClickListener(bl);
				btn_2400.setOnClickListener(bl);
				btn_0030.setOnClickListener(bl);
			}

		};

		private void showTimePicker(String ServerMsg) {
			try {
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("ServerMsg", ServerMsg);
				message.setData(bundle);
				mHandler.sendMessage(message);


			} catch (Exception ex) {

				ex.toString();

			}

		}

		/**
		 * Keeps one button highlighted: the previous tempbutton goes back to the plain border,
		 * comButton gets draw and becomes tempbutton. Picking btn_1730 and then btn_2130 leaves
		 * btn_1730 plain and btn_2130 tinted.
		 */
		private void SetBackground(Button comButton, Drawable draw) {
			if (tempbutton != null) {
				tempbutton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btnborder));
				comButton.setBackgroundDrawable(draw);

			} else {
				comButton.setBackgroundDrawable(draw);
			}
			tempbutton = comButton;
		}

		/**
		 * Sends one framed reply off the main thread and reports the result in toasts on the main
		 * thread.
		 */
		private class SendReplyToServer extends
		AsyncTask<String, Object, String> {
			@Override
			protected void onPreExecute() {

				Toast.makeText(getApplicationContext(), "Sending Response", Toast.LENGTH_SHORT).show();
			}

			@Override
			protected String doInBackground(String... params) {
				return checkServer(params[0]);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				// null means checkServer failed for a reason other than host lookup, and TimedOut
				// means the host could not be resolved; in both cases the notification stays for
				// another try. Any other text is the server's answer: it is shown, and the
				// foreground service ends.
				if (result != null) {

					if (result.contains("TimedOut")) {
						Toast.makeText(getApplicationContext(),
								"Something went Wrong, Kidnly Try once again",
								Toast.LENGTH_SHORT).show();

					} else {
						Toast.makeText(getApplicationContext(), result,
								Toast.LENGTH_SHORT).show();
						stopForeground(true);
						stopSelf();
					}
				} else {
					Toast.makeText(getApplicationContext(),
							"Something went wrong try again",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		public class ButtonListener implements View.OnClickListener {

			@Override
			public void onClick(View v) {

				// Time buttons only move the highlight; nothing is sent until the OK button.
				switch (v.getId()) {

				case R.id.btn_1730:
					SetBackground(btn_1730, dr);
					break;
				case R.id.btn_1830:
					SetBackground(btn_1830, dr);
					break;
				case R.id.btn_1930:
					SetBackground(btn_1930, dr);
					break;
				case R.id.btn_2030:
					SetBackground(btn_2030, dr);
					break;
				case R.id.btn_2130:
					SetBackground(btn_2130, dr);
					break;
				case R.id.btn_2200:
					SetBackground(btn_2200, dr);
					break;
				case R.id.btn_2230:
					SetBackground(btn_2230, dr);
					break;
				case R.id.btn_2300:
					SetBackground(btn_2300, dr);
					break;
				case R.id.btn_2330:
					SetBackground(btn_2330, dr);
					break;
				case R.id.btn_2400:
					SetBackground(btn_2400, dr);
					break;
				case R.id.btn_0030:
					SetBackground(btn_0030, dr);
					break;
				case R.id.btn_pop_close:
					closePopUp();
					break;
				case R.id.btn_popup_timepicker:
					sendRejectReply();
					break;
				default:
					break;

				}
			}

			/**
			 * Closing throws the choice away and sends nothing, and the notification stays so
			 * Reject can be tapped again.
			 */
			private void closePopUp() {
				DismissAlertDialog();
				Toast.makeText(getApplicationContext(),
						"Kindly submit your confirmation", Toast.LENGTH_SHORT)
						.show();
			}

			private void sendRejectReply() {
				DismissAlertDialog();
				// tempbutton is the last highlighted button, btn_1730 unless another was tapped.
				String sendReply_StudentReject = FramePacket.NotificationReply(
						"Reject",
						tempbutton.getText().toString());

				// The login code "NA" means not logged in. The picker is already dismissed, so the
				// chosen time is not sent.
				if (Constants.EmpLoginCode.equals("NA")) {
					Toast.makeText(getApplicationContext(),
							"Kindly login and submit the changes",
							Toast.LENGTH_SHORT).show();
				} else {

					sendReply = new SendReplyToServer();
					sendReply.execute(sendReply_StudentReject);
				}
			}

			private void DismissAlertDialog() {
				if (alertDialog != null) {
					alertDialog.dismiss();
					alertDialog = null;
				}

			}
		}

		/**
		 * Missing preferences fall back to 'NA' for the number and a fixed default string for the
		 * IMEI.
		 */
		private void readImeiEmpCode() {
			prefrences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			Constants.phoneno = prefrences.getString("MobileNo", "NA");
			Constants.DeviceIMEINumber = prefrences.getString("imeino", "000000000000000");
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			Log.i(LOG_TAG, "In onDestroy");
		}

		/**
		 * Builds the same SOAP request as FmcService's checkServer. A failure whose text names
		 * UnknownHostException returns TimedOut; any other failure returns null.
		 */
		private String checkServer(String cmd) {

			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

			PropertyInfo cmdProperty = new PropertyInfo();

			cmdProperty.setName("cmd");
			cmdProperty.setValue(cmd);
			cmdProperty.setType(String.class);
			request.addProperty(cmdProperty);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;

			envelope.setAddAdornments(false);

			envelope.implicitTypes = true;
			envelope.setOutputSoapObject(request);

			HttpTransportSE androidHttpTransport = new HttpTransportSE("https://www.service-host.example/FindMyCabAppV2/SchoolService.asmx/");
			String response = null;
			try {
				androidHttpTransport.call(SOAP_ACTION, envelope);
				response = envelope.getResponse().toString();
			} catch (Exception e) {
				if(e.toString().contains("java.net.UnknownHostException: Unable to resolve host")){
					return "TimedOut";
				}

			}
			return response;
		}

	}
