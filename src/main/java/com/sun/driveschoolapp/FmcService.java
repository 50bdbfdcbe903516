/*
 * Runs a sticky background service whose one worker thread, ServerCommunication, polls on a
 * ten-second tick. Each start command re-arms the wake-up alarm, replaces the connection detector
 * and starts the thread if none is alive. The thread and onDestroy share the volatile flag. A pass
 * counter paces the thread's jobs: registration key upload, connectivity check, distance alert,
 * heartbeat broadcasts and a server alert poll. A new-trip alert reaches ForegroundService through
 * Constants and a start intent; other alerts go to PushNotification.
 */
package com.sun.driveschoolapp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;

import com.sun.driveschoolapp.utils.Asyntask;
import com.sun.driveschoolapp.utils.FramePacket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class FmcService extends Service{
	
		private Alarm wakeupAlarm = new Alarm();

		private ConnectionDetector cd;
		private volatile boolean flag;
		private ServerCommunication ser;
		
		private Asyntask asyntask;
		
		private PushNotification notification;
		
		public FmcService() {
		}

		@Override
		public IBinder onBind(Intent intent) {
			// Binding throws, so this service can only be driven by start commands.
			throw new UnsupportedOperationException("Not yet implemented");
		}


		@Override
		public void onCreate() {
			super.onCreate();
			try {
				
				notification = new PushNotification();
				
				asyntask = new Asyntask();
				
				// Permit network access on any thread
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
				StrictMode.setThreadPolicy(policy);
				
			} catch (Exception e) {
			}
		}
		
		@Override
		public void onStart(Intent intent, int startId) {
			
			// This override of onStartCommand does not call super, and super is what calls
			// onStart, so start commands do not reach this method.
			wakeupAlarm.SetAlarm(this);

		}
		
		@Override
		public void onDestroy() {

			// The thread is never interrupted; clearing the flag is the only way it stops.
			flag = false;
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			
			wakeupAlarm.SetAlarm(this);
			// The detector is assigned before the thread is started, so the loop never reads a
			// null cd.
			cd = new ConnectionDetector(getApplicationContext());
			
			flag = true;

			// A start command while the polling thread runs leaves it be; a new one starts only
			// when none is running.
			if (ser == null || !ser.isAlive()) {
				ser = new ServerCommunication(flag);
				ser.start();
			}

			// After the system kills the service, START_STICKY has it recreated, possibly with a
			// null intent; this method never reads the intent.
			return START_STICKY;
		}

		// Communication With Server
		public class ServerCommunication extends Thread {

			private String SOAP_ACTION = "http://tempuri.org/GeneralService";
			private String METHOD_NAME = "GeneralService";
			private String NAMESPACE = "http://tempuri.org/";
			private String URL = "https://www.service-host.example/FindMyCabAppV2/SchoolService.asmx";

			/**
			 * Counts passes; each pass follows a ten-second sleep, so a job gated by counter % n
			 * runs every n × 10 seconds.
			 */
			private int counter = 0;

			public ServerCommunication(boolean flag) {
				// The constructor writes the service's own flag, not a thread field, so the loop
				// and onDestroy share one switch. Clearing it stops the loop after its current
				// sleep.
				FmcService.this.flag = flag;
			}

			@Override
			public void run() {
				
				try {
					while (flag) {
						
						// The sleep comes first, so no job runs in the first ten seconds after a
						// start.
						goSleep(10000); // 10 Sec
						counter++;
						
						if(Constants.GCMisNewRegistration){
							CheckGCMKey();
						}
						Constants.TimerCounter++; // 1 Means 10Sec and 30 is 5Mins
						// This loop only ever clears internetAvailable and never sets it back to
						// true.
						if (!cd.isConnectingToInternet()) {// Checks internet connection status
							Constants.internetAvailable = false;
						} 
						// Every tenth pass, about every 100 seconds. A Distance of 0.5 becomes
						// 500, which falls inside checkNotification's window.
						if(counter % 10 == 0){
							if(Constants.startVehicleTrak){
								if(gpsdataElements.Distance != 0){
									float calDistance = gpsdataElements.Distance * 1000; // km to m conversion
									checkNotification(calDistance);
								}
							}
						}
						//To send Friendly alive message to services
						if (counter % 30 == 0 ) { // Every 5 Mins
							Intent intent = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
							getApplicationContext().sendBroadcast(intent);
							Intent intent1 = new Intent("com.google.android.intent.action.MCS_HEARTBEAT");
							getApplicationContext().sendBroadcast(intent1);
						}
						
						// Once in every 20 minutes
						// Checks whether any alerts are pending on the server
						if(counter % 120 == 0) {
							try {
								StringBuilder SBcmd = new StringBuilder();
								// The login code and device IMEI sit between '|' separators in the
								// query, and this thread waits for InBackground's reply.
								SBcmd.append("https://www.service-host.example/FindMyCabAppV2/SchoolService.asmx/EMSempalerts?EMSempalertsCmd=$SUNFMCCHECKDM|").append(Constants.EmpLoginCode).append("|").append(Constants.DeviceIMEINumber).append("|#");
								
								String httpResponse = asyntask.InBackground(SBcmd.toString());
								
								// Otherwise the reply must be JSON with a data array whose first
								// element has a Response shaped like command~ack. A parse error,
								// an empty array or a missing '~' throws into the catch below, so
								// the loop keeps running. A missing '~' throws only after the
								// notification is shown, so no ack goes out.
								if (!httpResponse.contains("NoDataAvailable")) {
									JSONObject jsonObject = new JSONObject(httpResponse);

									JSONArray jsonArray = jsonObject.getJSONArray("data"); 

									String response = jsonArray.getJSONObject(0).getString("Response");

									String[] commandAndAck = response.split("~");
									
										if (commandAndAck[0].startsWith("$SUNFMCNEWTRIP")) {
											
											notification.playNotificaionSound(getApplicationContext());
											
											//ForeGround 
											startForeGroundService(commandAndAck[0], getApplicationContext());
											
										} else {
											notification.SendNotification(getApplicationContext(),commandAndAck[0], false);
											
										}
										// To Send ACK for successfully received notification
									notification.sendCommandAck(commandAndAck[1]);
								}
							} catch (Exception e) {
							}
						}

					}
				} catch (Exception e) {
					e.toString();
				} finally {
					// Any exception escaping the loop clears the shared flag, which stops polling
					// until the next start command.
					flag = false;
				}
			}
			
			/**
			 * Split on '|', field 1 becomes notificationID and field 3 the notification text:
			 * '$SUNFMCNEWTRIP|7|x|Pickup' gives 7 and 'Pickup'. Both must be set before
			 * startService, because ForegroundService builds its notification from
			 * notificationContext. With fewer than four fields the split throws before the start,
			 * and the error is only printed.
			 */
			public void startForeGroundService(String message, Context cntx) {
				try {
					
					
					Constants.notificationID = message.split("\\|")[1];
					Constants.notificationContext = message.split("\\|")[3];
					Intent intent = new Intent(cntx, ForegroundService.class);
					intent.setAction("com.sun.ntfmc.action.startforeground");
					// startService belongs to the outer FmcService; cntx is used only to build the
					// intent.
					startService(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			/**
			 * If the key has four characters or fewer, nothing is sent and the flag stays set, so
			 * the check repeats on every pass.
			 */
			private void CheckGCMKey() {
				try {

						if(Constants.GCMRegistrationKey.length() > 4){
							// A reply of "Exception" or a time-out leaves the flag set, so the key
							// is sent again on the next pass.
							String ServerResponse = checkServer(FramePacket.EmployeePhoneGCMKey(Constants.GCMRegistrationKey, Constants.PROJECT_NUMBER));

							if (ServerResponse.equals("Exception") || ServerResponse.contains("Timed out")) {
								return;
							}
							Constants.GCMisNewRegistration = false;
						}
					
					
				} catch (Exception e) {
					e.toString();

				}

			}

			public void checkNotification(float Distance) {

				// Distances are in metres and both ends are excluded: 500 triggers, 200 and 1000
				// do not. While isWithin100m stays true, later calls inside the window do nothing.
				if (Distance < 1000 && Distance > 200) {

					if (!Constants.isWithin100m) {
						Constants.Notification_flag = true;
						Constants.isWithin100m = true;

						notify(3, getApplicationContext());
					}

				}
			}

			/**
			 * Shows a "vehicle nearing" notification and plays the notification sound.
			 * 
			 * @param ID selects the radius text
			 */

			public void notify(int ID, Context context) {

				try {
					
					String disp = "";

					// IDs 1 and 2 choose the 2 km and 1 km texts; any other ID, such as the 3 sent
					// by checkNotification, gets the 1000 m text.
					if (ID == 1) {
						disp = Constants.vehicleno + " is within 2 Km radius.";
					} else if (ID == 2) {
						disp = Constants.vehicleno + " is within 1 Km radius.";
					} else {
						disp = Constants.vehicleno + " is within 1000m radius.";
					}

					NotificationManager notificationManager =
							(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
					
					NotificationCompat.Builder mBuilder =
					        new NotificationCompat.Builder(context)
					        .setSmallIcon(R.drawable.mapssmall)
					        .setContentTitle("FMC Alert!")
					        .setStyle(new NotificationCompat.BigTextStyle().bigText("Vehicle nearing:"))
					        .setContentText(disp);
					mBuilder.setContentIntent(contentIntent);
					// The notification ID is fixed at 0, so each call replaces the last vehicle
					// alert instead of adding another.
					notificationManager.notify(0, mBuilder.build());
					playNotificaionSound();					

				} catch (Exception e) {

				}

			}
			
			private void playNotificaionSound() {

				try {

					Uri uri = RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					// MediaPlayer.create returns null when the sound cannot be prepared, and the
					// NullPointerException that follows is caught. The completion listener frees
					// each player once its sound ends.
					MediaPlayer mp = MediaPlayer.create(
							getApplicationContext(), uri);
					mp.setOnCompletionListener(MediaPlayer::release);
					mp.start();
				} catch (Exception ex) {
					ex.toString();
				}
			}

			/**
			 * Sends a SOAP 1.1 GeneralService request with one string property, cmd, and returns
			 * the reply as text. dotNet, implicitTypes and no adornments shape the XML for a
			 * .NET-style endpoint.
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
				HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

				String response;
				try {
					androidHttpTransport.call(SOAP_ACTION, envelope);
					response = envelope.getResponse().toString();
				} catch (Exception e) {
					// "Exception" tells CheckGCMKey to send the key again on the next pass.
					return "Exception";
				}

				return response;
			}

			/**
			 * An interrupt cuts this sleep short and is swallowed, so the loop goes on.
			 */
			private void goSleep(int time) {

				try {
					Thread.sleep(time);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	
}
