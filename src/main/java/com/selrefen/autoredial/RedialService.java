/*
 * Runs the automatic redial loop as a bound foreground service that a UI drives with Messenger
 * messages. A start message stores the call parameters, places the first call and starts a worker
 * thread that wakes every two seconds to poll the audio mode. Once the mode has stayed out of a
 * call for several polls, the worker dials again. The loop stops instead when the call log shows
 * an answered outgoing call, when the last call ended inside the reject time, or when the redial
 * time runs out, and the registered client is then told. The UI messenger, the parameters and the
 * counters are shared between the main thread and the worker.
 */
package com.selrefen.autoredial;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.CallLog;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class RedialService extends Service {

    /**
     * Message codes: the first four arrive from the UI, while MSG_STOP_CALLING_BY_SERVICE is only
     * sent out to the registered client and would fall to the default branch if received.
     */
    public static final int MSG_REGISTER_CLIENT = 0;
    public static final int MSG_UNREGISTER_CLIENT = 1;
    public static final int MSG_START_CALLING = 2;
    public static final int MSG_STOP_CALLING_BY_USER = 3;
    public static final int MSG_STOP_CALLING_BY_SERVICE = 4;

    private static final int ONGOING_NOTIFICATION_ID = 1;
    private CallParameters callParameters = null;
    /**
     * Set from replyTo on register and cleared on unregister; while null, outgoing messages are
     * dropped.
     */
    private Messenger outMessanger = null;            //sending messages to UI     
    final Messenger inMessenger = new Messenger(new IncomingHandler());    //receiving incoming messages from ui: register, unregister, startcalling, stopcalling
    /**
     * Also the look-back window of the call log query in callWasAnswered; entries dated before now
     * minus this are not seen.
     */
    public static int maxCallTime = 3600000;  //1hod v millisekundach. Pro case kdy neni peister volajuciho
    /**
     * Worker thread period; the redial limit is counted in these steps, so with 2000 ms a redial
     * time of 600000 ms allows 300 steps.
     */
    private int beepTimeMilis = 2000;
    /**
     * Consecutive polls that found no active call; a redial is tried once it reaches
     * voidInNumOfBeeps (5), about eight seconds after the first idle poll, and again on each later
     * idle poll until a call is seen active.
     */
    private int countOfVoidBeeps = 0;
    private int voidInNumOfBeeps = 5;
    /**
     * Start is stamped when a call is placed and end at the first idle poll; their difference,
     * which includes ringing time, is compared with the reject time.
     */
    private long callStartTimeStamp, callEndTimeStamp;
    /**
     * Current worker; null when no loop runs.
     */
    private CallThread callThread;

    public RedialService() {
    }

    /**
     * Each bind promotes the service to the foreground with the ongoing notification, then hands
     * the client the binder of inMessenger so it can send the message codes above.
     */
    @Override
    public IBinder onBind(Intent intent) {
        notifyRunning();
        return inMessenger.getBinder();
    }

    /**
     * The notification's tap reopens AutoRedial with SINGLE_TOP, so an instance already on top is
     * reused rather than stacked.
     */
    private void notifyRunning() {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_status)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                        .setContentTitle("AutoRedial")
                        .setOngoing(true)
                        .setContentText(this.getResources().getString(R.string.return_to_app));

        Intent resultIntent = new Intent(this, AutoRedial.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, 0, resultIntent, 0);
        mBuilder.setContentIntent(resultPendingIntent);
        startForeground(ONGOING_NOTIFICATION_ID, mBuilder.build());

    }

    /**
     * Passed as msg.obj. context serves the call log query, phoneNumber is used both to dial and
     * to match log entries, and both times are in milliseconds, with a reject time of 0 meaning
     * off.
     */
    public static class CallParameters {
        Context context;
        String phoneNumber;
        long redialTimeInMilis, rejectTimeInMilis;
    }

    //incoming messages from UI are handled in this class
    class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread, where the handler was created along with the service, while
            // the worker thread calls back into the service on its own.
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    outMessanger = msg.replyTo;
                    break;
                case MSG_UNREGISTER_CLIENT:
                    outMessanger = null;
                    break;
                case MSG_START_CALLING:
                    startCallingENG((CallParameters) msg.obj);
                    break;
                case MSG_STOP_CALLING_BY_USER:
                    stopCallingENG();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * A failed delivery to a dead client is ignored, so the service carries on either way.
     */
    private void sendMessage(Message msg) {
        Messenger ui = outMessanger;   //the UI may unregister meanwhile, on the main thread
        try {
            if (ui != null)
                ui.send(msg);   //send message to UI
        } catch (RemoteException e) {
        }
    }

    /**
     * Resets the idle counter so counts from an earlier run cannot trigger an instant redial; the
     * first call is placed at once and the worker's first poll comes one period later.
     */
    private void startCallingENG(CallParameters callParameters) {
        this.callParameters = callParameters;
        countOfVoidBeeps = 0;
        makeCall();
        callThread = new CallThread();
        callThread.start();
    }

    /**
     * Called from the worker when a stop condition is met; it ends the loop first, then notifies
     * the client so the UI can leave its calling state.
     */
    private void stopCallingByService() {
        stopCallingENG();

        //send message to Activity, that stops every call
        Message msg = Message.obtain(null, MSG_STOP_CALLING_BY_SERVICE);
        sendMessage(msg);
    }

    /**
     * terminate only clears a flag. The loop still finishes its current sleep, then exits without
     * another beep.
     */
    private void stopCallingENG(){
        if(callThread != null){
            callThread.terminate();
            callThread = null;
        }

    }

    //This Thread beeps every x milisecond 
    class CallThread extends Thread {
        /**
         * volatile so a clear made on another thread is seen by the loop at its next check.
         */
        private volatile boolean running = true;

        public void terminate() {
            running = false;
        }

        @Override
        public void run() {
            // Counts completed sleeps. With 600000 / 2000 = 300 the stop happens at step 301,
            // about 602 s after the start.
            long l = 0;
            do {
                l++;
                try {
                    // An interrupt only cuts the sleep short; the step still counts.
                    Thread.sleep(beepTimeMilis);
                } catch (InterruptedException e) {
                }
                // Checked after the sleep so that a stop requested during it skips this step's
                // beep.
                if (!running) break;
                Log.d("time","l:" +l + " podminka:" + callParameters.redialTimeInMilis/beepTimeMilis );
                // Integer division truncates: a redial time of 5000 ms gives limit 2, so the stop
                // comes at the third step, 6 s in, whether or not a call is active.
                if (l > callParameters.redialTimeInMilis / beepTimeMilis)    //stop because redial time was reached
                    stopCallingByService();
                else
                    beep();
            } while (running);
        }
    }

    /**
     * Runs on the worker once per step. On the first idle poll the finished call is judged against
     * the reject time and the call log, and from the fifth idle poll on a new call is tried.
     */
    private void beep() {
        // countOfVoidBeeps counts inactive beeps in a row and resets at each start and whenever a
        // call is seen active.
        if (!isCallActive()) {                      //no call is active
            countOfVoidBeeps++;
            Log.d("Beep", "beepCount:" + countOfVoidBeeps);
            if (countOfVoidBeeps == 1) {              //don't call repeatedly in every beep. It's called only in first beep
                callEndTimeStamp = Calendar.getInstance().getTimeInMillis();
                Log.d("time", "reject:" + callParameters.rejectTimeInMilis + " timeCall:" + (callEndTimeStamp - callStartTimeStamp) );
                // With a reject time of 5000 ms, a call stamped at t and first seen idle at t+3000
                // gives 3000 < 5000 and stops the loop; a reject time of 0 skips this test.
                if (callParameters.rejectTimeInMilis != 0 && (callEndTimeStamp - callStartTimeStamp) < callParameters.rejectTimeInMilis) {  //povoleno odmitaci cas a pokud je delka hovoru kratsi nez odmitaci cas - override other settings
                    Log.d("call", "stop calling due to reject time");
                    stopCallingByService();

                }

                if (callWasAnswered()) {
                    stopCallingByService();
                    Log.d("call", "stop calling was answered");
                }
            }
            // Uses >= so that every idle poll from the fifth onward retries; tryMakeCall dials
            // only if no call is active at that moment.
            if (countOfVoidBeeps >= voidInNumOfBeeps) {
                Log.d("Beep", "make call");
                tryMakeCall();
            }
        } else {
            Log.d("Beep", "call is still ACTIVE");
            countOfVoidBeeps = 0;

        }
    }

    /**
     * Only MODE_IN_CALL counts as a call; every other audio mode is reported as inactive.
     */
    public boolean isCallActive() {
        AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        boolean isActive;
        if (manager.getMode() == AudioManager.MODE_IN_CALL) {
            Log.d("call", "call is active");
            isActive = true;

        } else {
            Log.d("call", "call is inactive");
            isActive = false;
        }
        return isActive;

    }

    /**
     * Checks the call log again right before dialing, so an answer recorded after the first idle
     * poll still stops the loop.
     */
    private void tryMakeCall() {
        Log.d("call", "tryMakeCall");
        if (callWasAnswered()) {
            stopCallingByService();
        } else {
            if (!isCallActive())
                makeCall();
        }
    }

    /**
     * Stamps the start before dialing, so the reject measurement covers ringing too. ACTION_CALL
     * dials without asking the user and needs the CALL_PHONE permission; NEW_TASK is required
     * because a service has no activity task to start into.
     */
    private void makeCall() {
        callStartTimeStamp = Calendar.getInstance().getTimeInMillis();
        Log.d("time", "callStartTimeStamp" + callStartTimeStamp );


        String uri = "tel:" + callParameters.phoneNumber;
        Log.d("call", "uri:" + uri);


        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        setSpeakerOn();
    }

    /**
     * Runs 500 ms after startActivity returns. Each call creates its own Timer, which cancels
     * itself after its single run.
     */
    private void setSpeakerOn() {
        final RedialService self = this;
        final Timer speakerTimer = new Timer();
        speakerTimer.schedule(new TimerTask() {
            @Override

            public void run() {
                ((AudioManager) self.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(true);
                speakerTimer.cancel();    //its thread ends with this one task
            }
        }, 500);    //wait for half a second
    }

    /**
     * Reads only the newest call log entry from the last maxCallTime ms. It returns true only for
     * an outgoing call whose number equals callParameters.phoneNumber exactly as a string and
     * whose duration is above zero. An empty result, a differently formatted number or a
     * zero-length call gives false. Reading the call log needs its permission.
     */
    private boolean callWasAnswered() {
        //get calllog since time = NOW - maxCallTime
        Long tresholdTime = Calendar.getInstance().getTimeInMillis() - maxCallTime;
        // The threshold is built into the selection text; for example, now = 10000000 gives DATE >
        // 6400000.
        String whereClause = CallLog.Calls.DATE + " > " + tresholdTime.toString();
        Cursor managedCursor = callParameters.context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, whereClause, null, CallLog.Calls.DATE + " DESC");

        int number = managedCursor.getColumnIndex(CallLog.Calls.NUMBER);
        int type = managedCursor.getColumnIndex(CallLog.Calls.TYPE);
        int date = managedCursor.getColumnIndex(CallLog.Calls.DATE);
        int duration = managedCursor.getColumnIndex(CallLog.Calls.DURATION);

        //only the most recent call is checked
        if (managedCursor.moveToNext()) {
            String phNumber = managedCursor.getString(number);
            Long callMilisTime = Long.valueOf(managedCursor.getString(date));
            // DURATION is in seconds, so any answered call lasting one second or more passes the
            // duration > 0 test.
            Long callDuration = Long.valueOf(managedCursor.getString(duration));
            int callType = Integer.parseInt(managedCursor.getString(type));

            Log.d("call", "now:" + Calendar.getInstance().getTimeInMillis() + "phNumber:" + phNumber + "callMilisTime:" + callMilisTime + "callDuration:" + callDuration + "callType:" + callType);

            //check if call was answered
            if (phNumber.equals(callParameters.phoneNumber) && callType == CallLog.Calls.OUTGOING_TYPE && callDuration > 0) {
                managedCursor.close();
                Log.d("call", "was answered: TRUE");
                return true;
            }

        }
        managedCursor.close();
        Log.d("call", "was answered: FALSE");
        return false;
    }
}
