/*
 * Receives GCM push messages and turns those whose text starts with "$SUN" into something the user
 * sees. SendNotification is the dispatcher: it plays a sound, loads the stored phone number and
 * device number into Constants, can acknowledge the command, and then picks a handler by the
 * message prefix. Every message is a pipe-separated list of tokens, and each handler reads fixed
 * positions from it. Most handlers post to the notification manager directly. The server notice
 * instead goes through mHandler to a system-alert dialog, the wish message first downloads an
 * image on an AsyncTask, and the new-trip message starts ForegroundService.
 */
package com.sun.driveschoolapp;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.gcm.GcmListenerService;
import com.sun.driveschoolapp.utils.Asyntask;
import com.sun.driveschoolapp.utils.FramePacket;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class PushNotification extends GcmListenerService {
    /**
     * Every notification in this class is posted with this id, and nothing here changes it, so
     * each new notification replaces the one shown before.
     */
    static int mNotificationId = 1;
    /**
     * Holds the most recent dialog built by showAlert; the OK button dismisses whatever this
     * refers to at the moment it is clicked.
     */
    private Dialog alertDialog;
    private Asyntask asyntask = new Asyntask();
    SharedPreferences prefrences;
    public static final String PREFS_NAME = "Login";

    public PushNotification() {
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Only text starting with "$SUN" is passed on, with type false, so no acknowledgement is
        // sent from here. A missing "message" key gives null, whose startsWith throws, and the
        // catch swallows it.
        try {
            String message = data.getString("message");
            Log.d("Registration id", message);
            if(message.startsWith("$SUN")) {
                SendNotification(getApplicationContext(),message,false);
            }
        } catch (Exception e) {
            e.toString();
        }
    }


    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                String message = msg.getData().getString(
                        "ServerMsg");
                showAlert(getApplicationContext(),message);
            } catch (Exception e) {
            }
        }

        @SuppressLint("InflateParams")
        private void showAlert(Context context,String message) {
            try {
                // Expects at least four tokens: index 2 becomes the header and index 3 the body.
                // With fewer tokens the lookup throws and no dialog is shown.
                final String[] commandToken = message.split("\\|");
                LayoutInflater linflator = LayoutInflater.from(context);
                View view = linflator.inflate(R.layout.activity_customalert, null);
                TextView customMessage = (TextView) view.findViewById(R.id.txt_custommessage);
                TextView txtheader = (TextView) view.findViewById(R.id.txt_customheader);
                txtheader.setText(commandToken[2]);
                customMessage.setText(commandToken[3]);
                Button btnOk = (Button) view.findViewById(R.id.btn_customok);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                        }
                    }
                });
                AlertDialog.Builder adbBuilder = new AlertDialog.Builder(context);
                adbBuilder.setView(view);
                alertDialog = adbBuilder.create();
                // Non-cancelable, so back presses and outside taps do nothing and only the OK
                // button closes it.
                alertDialog.setCancelable(false);
                // The system-alert window type lets a dialog built from a service context appear
                // without an activity window behind it.
                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };



    public void SendNotification(Context context, String message,boolean type) {
        // When this is called outside the service lifecycle the base context can be missing;
        // attaching the passed context lets later calls such as startService work.
        if (getBaseContext() == null) attachBaseContext(context);
        try {
            playNotificaionSound(context);
            prefrences = context.getSharedPreferences(
                    PREFS_NAME, MODE_PRIVATE);
            // These fallback values apply when the keys were never stored.
            Constants.phoneno = prefrences.getString(
                    "MobileNo", "NA");
            Constants.DeviceIMEINumber = prefrences.getString(
                    "imeino", "000000000000000");
            String[] commandToken;
            // When type is true, token 1 is acknowledged to the server before the message is
            // handled.
            if(type) {
                  // The regex escape is required, because an unescaped pipe matches the empty
                  // string and would split between every character.
                  commandToken  = message.split("\\|");
                sendCommandAck(commandToken[1]);
            }
            // Prefixes are tested in order and only the first match is handled. For example,
            // "$SUNNEWVERSIONAPP|x|url|text" opens url from token 2 with text from token 3.
            if (message.startsWith("$SUNNEWVERSIONAPP|")) {
                commandToken = message.split("\\|");
                createAppUpdateNotification(context, commandToken[2], commandToken[3]);
            } else if (message.startsWith("$SUNNOTIFY")) {
                    sendServerMessage(message);
            }
            else  if (message.startsWith("$SUNFMCNEWTRIP")) {
                startForeGroundService(message,context);
            }else if (message.startsWith("$SUNWISHES")) {
                showWishMessage(message,context);
            }
            else if (message.startsWith("$SUNPICKUP")) {
                ShowPickupNotification(message,context,false);
            }
            else if (message.startsWith("$SUNFMCSAFEHOME")) {
                ShowPickupNotification(message,context,true);
            }
            else if (message.startsWith("$SUNFMCMSG")) {
                ShowNotification(message,context);
            }    } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ShowNotification(String message,Context context)
    {
        try
        {
        String[] commandtoken = message.split("\\|");
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setOngoing(false);
        Intent resultIntent = new Intent(context, SplashScreen.class);
        // Token 2 is the title and ticker and token 3 the body, as in "$SUNFMCMSG|a|Title|Body";
        // the body is also handed to SplashScreen.
        resultIntent.putExtra("NotificationMessage", commandtoken[3]);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels the earlier pending intent, so a tap
        // always delivers the latest extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context,     0,
                resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Notification notification = mBuilder.setSmallIcon(R.drawable.ic_statusbar_logo).setTicker(commandtoken[2]).setWhen
                (0).setContentTitle(commandtoken[2]).setStyle(new NotificationCompat.BigTextStyle().bigText(commandtoken[3])).setContentIntent
                (resultPendingIntent).setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.mapssmall)).setContentText(commandtoken[3]).build();
        NotificationManager mNotifyMgr =        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(mNotificationId, notification);}
        catch (Exception e)
        {

        }
    }

    /**
     * Builds the pickup notification (type false) or the safe-home notification (type true). It
     * has no catch of its own, so a message that is too short throws back to SendNotification.
     */
    private void ShowPickupNotification(String message,Context context,boolean type)
    {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        String notificationmsg;
        String ticker;
        Intent resultIntent;
        if(!type) {
            // Pickup messages carry the title at token 3 and the text at token 4, as in
            // "$SUNPICKUP|a|b|Title|Text"; the full message is passed along under "ShowPickup".
            notificationmsg = message.split("\\|")[4];
            ticker = message.split("\\|")[3];
            if (isApplicationSentToBackground(context)) {
                resultIntent = new Intent(context, SplashScreen.class);
                resultIntent.putExtra("ShowPickup", message);
            } else {
                resultIntent = new Intent(context, SplashScreen.class);
                resultIntent.putExtra("ShowPickup", message);
            }
            mBuilder.setOngoing(false);
        }
        else
        {
            // Safe-home messages use tokens 2 and 3 and stay ongoing, so the user cannot swipe
            // them away; the full message goes under "Safefragment".
            notificationmsg = message.split("\\|")[3];
            ticker = message.split("\\|")[2];
            mBuilder.setAutoCancel(false);
            mBuilder.setOngoing(true);
            resultIntent = new Intent(context, SplashScreen.class);
            resultIntent.putExtra("Safefragment", message);
        }
            resultIntent.putExtra("NotificationMessage", notificationmsg);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0,
                    resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            Notification notification = mBuilder.setSmallIcon(R.drawable.ic_statusbar_logo).setTicker(ticker).setWhen
                    (0).setContentTitle(ticker).setStyle(new NotificationCompat.BigTextStyle().bigText(notificationmsg)).setContentIntent
                    (resultPendingIntent).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.mapssmall)).setContentText(notificationmsg).build();
            NotificationManager mNotifyMgr =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.notify(mNotificationId, notification);
    }

    // True when the top task belongs to another package
    public static boolean isApplicationSentToBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningTasks(1) returns at most the top task, and an empty list counts as foreground.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;

            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }


    private int setNotificaion() {
        // Returns the status-bar logo from Lollipop onward and the map image on earlier platform
        // levels.
        boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return isLollipop ? R.drawable.ic_statusbar_logo : R.drawable.mapssmall;
    }


    public void startForeGroundService(String message,Context context)
    {
        try {
            // Tokens 1 and 3 are stored in Constants before the start request is sent; for
            // example, "$SUNFMCNEWTRIP|id|x|ctx" stores id and ctx.
            Constants.notificationID = message.split("\\|")[1];
            Constants.notificationContext = message.split("\\|")[3];
            Intent startServiceIntent = new Intent(context, ForegroundService.class);
            startServiceIntent.setAction("com.sun.ntfmc.action.startforeground");
            // startService is called on this service itself, which is why SendNotification
            // attaches a base context first.
            startService(startServiceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Retries up to three times while the server answers empty; stops on any exception
    public void sendCommandAck(String trackerTripID) {
        String serverurl;
        int i;
        for (i = 0; i < 3; i++) {
            try {
                // The URL is rebuilt on each pass, so FramePacket.cmdACK runs again on every
                // attempt.
                serverurl = "https://service.example/FindMyCabAppV2/SchoolService.asmx/EMSempalertsACK?EMSempalertsACKCmd=" + FramePacket.cmdACK(trackerTripID);
                if (asyntask.InBackground(serverurl).length() > 0) {
                    break;
                }
            } catch (Exception e) {
                break;
            }
        }
    }


    public void createAppUpdateNotification(Context context, String location, String message) {
        // Token 2 of the update message is parsed as a URI and opened with ACTION_VIEW when the
        // notification is tapped.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        Notification notification = mBuilder
                .setSmallIcon(R.drawable.ic_statusbar_logo)
                .setTicker("FindMyCab")
                .setWhen(0)
                .setAutoCancel(true)
                .setContentTitle("FindMyCab")
                .setColor(context.getResources().getColor(R.color.Orange))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pIntent)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.mapssmall))
                .setContentText(message).build();
        // With auto-cancel set, the notification is removed once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(mNotificationId, notification);
    }


    private void showWishMessage(String notificationMessage,Context context)
    {

        try {
            String[] commandToken=notificationMessage.split("\\|");
            // Passes tokens 2, 3 and 4; the task uses the first as the text and the third as the
            // image URL.
            new ImageNotification(context).execute(commandToken[2], commandToken[3], commandToken[4]);}
       catch (Exception e)
       {

       }

    }
    /**
     * Downloads the image off the main thread, then posts a big-picture notification from
     * onPostExecute on the main thread.
     */
    private class ImageNotification extends AsyncTask<String, Void, Bitmap> {

        private String message;
        private Context ctx;

        public ImageNotification(Context ctx) {
            super();
            this.ctx = ctx;
        }

        @Override
        protected Bitmap doInBackground(String... obj) {
            Bitmap bitmap = null;
            message = obj[0];
            String imageUrl = obj[2];
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            try {
                URL url = new URL(imageUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                inputStream = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(inputStream);
            } catch (MalformedURLException e) {
                // A malformed URL or a network failure yields a null bitmap, and the finally block
                // still closes the stream and the connection.
                return null;

            } catch (IOException e) {
                return null;

            } finally {
                try {
                    if (inputStream != null)
                        inputStream.close();
                    if (connection != null)
                        connection.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return bitmap;
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            try {
                NotificationManager notificationManager = (NotificationManager)
                        ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                // A null bitmap reaches the builder too, so the notification is still attempted
                // without an image.
                Notification noti = new Notification.Builder(ctx)
                        .setContentTitle(ctx.getResources().getString(R.string.app_name))
                        .setContentText(message).setSmallIcon(R.drawable.ic_statusbar_logo)
                        .setLargeIcon(result).setAutoCancel(true).setStyle(new Notification.BigPictureStyle().bigPicture(result)).build();
                noti.flags |= Notification.FLAG_AUTO_CANCEL;
                notificationManager.notify(mNotificationId, noti);
                // The sound plays only after the notification has been posted.
                playNotificaionSound(ctx);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void playNotificaionSound(Context context) {
        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // MediaPlayer.create returns null if the ringtone cannot be prepared. The exception
            // that follows is swallowed, which also skips the vibration.
            MediaPlayer mp = MediaPlayer.create(context, uri);
            // Releasing on completion frees the player, because no reference to it is kept after
            // this method returns.
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 1000 ms.
            v.vibrate(1000);
        } catch (Exception e) {
            e.toString();
        }
    }


    private void sendServerMessage(String message) {
        try {
            // Packs the message under "ServerMsg", the key handleMessage reads, and queues it on
            // mHandler.
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("ServerMsg", message);
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        } catch (Exception e) {
            e.toString();
        }
    }
}
