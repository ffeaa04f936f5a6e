/*
 * Keeps a started service running in the foreground. On each start it re-arms an exact alarm that
 * starts the service again, checks the stored position against a saved home point, resumes a
 * stored amber countdown and restores a Bluetooth button link. onStartCommand loads the shared
 * preferences first, and most other methods read them with !!, so they need a start command to
 * have run. The amber countdown uses a one-second runnable on the sub handler from
 * MainTimerHandler, and the repeating amber notification uses a runnable on its main handler.
 * Bluetooth scan, connection and click state live in the companion object, so every instance in
 * the process shares them.
 */
package com.torlaVik.services

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.location.Location
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import android.os.Vibrator
import android.util.Log
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.torlaVik.OrbisRedAlert
import com.torlaVik.R
import com.torlaVik.Util.CounterClass
import com.torlaVik.Util.GlobalConstants
import com.torlaVik.Util.Session
import com.torlaVik.activity.RedAlertActivity
import com.torlaVik.activity.SetAmberActivity
import com.torlaVik.activity.TabHostActivity
import com.torlaVik.networking.PwonSignal
import com.torlaVik.networking.MainTimerHandler
import com.tordalio.spotypalconnect.service.BleInterface
import com.tordalio.spotypalconnect.service.BleScanner
import io.reactivex.rxjava3.disposables.Disposable
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Work repeats because resetAlarm points its PendingIntent at this same class, so each alarm calls
 * onStartCommand again. Instance fields are rebuilt on every new instance, while the companion
 * object keeps the Bluetooth state for the whole process.
 */
class UpdateCoordinatesFusedApiService : Service() {
    /**
     * Assigned at the top of onStartCommand and read with !! almost everywhere else, so calls made
     * before the first start command throw.
     */
    private var preferences: SharedPreferences? = null
    /**
     * Set from CounterClass.getInstance() only while a countdown is being cancelled, and set back
     * to null once it is cancelled.
     */
    private var counterClass: CounterClass? = null
    val sdkVersion: Int = Build.VERSION.SDK_INT
    private lateinit var alarmManager: AlarmManager
    private lateinit var powerManager: PowerManager
    /**
     * Held only across the resetAlarm call in onStartCommand and released straight after it.
     */
    private lateinit var wakeLock: PowerManager.WakeLock
    private lateinit var alarmIntent: Intent
    private lateinit var alarmPendingIntent: PendingIntent
    /**
     * Two-digit pre-alert minutes and seconds set in onStartCommand before startHandler is called.
     * The amber runnable compares them to the counter text to find the pre-alert moment.
     */
    private lateinit var amberPreAlertMinutes: String
    private lateinit var amberPreAlertSeconds: String
    /**
     * Sub handler from MainTimerHandler. It carries the one-second amber runnable and is also the
     * handler clearHandlers empties.
     */
    private var timerHandler: Handler? = null
    /**
     * Main handler from MainTimerHandler. It carries notificationRunnable, which re-posts itself
     * every 10 seconds.
     */
    private var mainHandler: Handler? = null
    private var subHandler: Handler? = null
    /**
     * Null until startHandler first builds it. onStartCommand removes the old one before building
     * a new one, so only one copy is queued.
     */
    private var amberTimerRunnable: Runnable? = null
    /**
     * Scratch values rewritten on every tick of the amber runnable.
     */
    private var dateTimeDate: Date? = null
    private var nowDate: Date? = null
    private var dateTime: String? = null
    /**
     * Pads only a single character: "5" becomes "05", while "" and "12" come back unchanged.
     */
    private fun checkLength(no: String): String {
        return if (no.length == 1) "0$no" else no
    }

    /**
     * Straight-line distance in metres between two latitude/longitude pairs, from
     * Location.distanceTo. The caller compares it with the stored radius.
     */
    private  fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
        var location1 = Location("")
        location1.setLatitude(lat1)
        location1.setLongitude(lon1)

        var location2 = Location("")
        location2.setLatitude(lat2)
        location2.setLongitude(lon2)

        var distanceInMeters = location1.distanceTo(location2)

        return distanceInMeters
    }

    /**
     * Goes through the running services the platform reports and matches the full class name. Only
     * an exact name match counts as running.
     */
    private val isPudUpdateLocationServiceRunning: Boolean
        private get() {
            val manager = this.getSystemService(ACTIVITY_SERVICE) as ActivityManager
            for (service in manager.getRunningServices(
                Int.MAX_VALUE
            )) if (UpdateLocationIntentService::class.java.name == service.service.className) return true
            return false
        }

    /**
     * Same lookup as above, for the activity recognition service started when the position
     * criteria is "4".
     */
    private val isRecognitionServiceRunning: Boolean
        private get() {
            val manager = this.getSystemService(ACTIVITY_SERVICE) as ActivityManager
            for (service in manager.getRunningServices(
                Int.MAX_VALUE
            )) if (BackgroundDetectedActivitiesService::class.java.name == service.service.className) return true
            return false
        }

    /**
     * Schedules the next start of this service. The delay is the stored coordinatesRefreshTime in
     * seconds, so "30" gives 30 * 1000 = 30000 ms from now.
     */
    private fun resetAlarm() {
        alarmManager = this.getSystemService(ALARM_SERVICE) as AlarmManager
        alarmIntent = Intent(this, UpdateCoordinatesFusedApiService::class.java)
        // Request code 0 and flag 0 give the same PendingIntent on every call. Setting a new alarm
        // with it replaces the pending one instead of adding a second.
        alarmPendingIntent = PendingIntent.getService(this, 0, alarmIntent, 0)
        // An empty or non-numeric value throws here. onStartCommand catches and logs it, so the
        // loop stops re-arming until the preference is valid.
        var timeout =
            (preferences!!.getString("coordinatesRefreshTime", "")!!.toInt() * 1000).toLong()
        // Below KitKat set() is already exact, setExact covers KitKat up to M, and from M
        // setExactAndAllowWhileIdle lets the alarm fire while the device idles.
        if (sdkVersion < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + timeout, alarmPendingIntent
            )
        } else if (Build.VERSION_CODES.KITKAT <= sdkVersion && sdkVersion < Build.VERSION_CODES.M) {
            alarmManager.setExact(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + timeout, alarmPendingIntent
            )
        } else if (sdkVersion >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + timeout, alarmPendingIntent
            )
        }
    }


    /**
     * Starts UpdateLocationIntentService once after the stored number of minutes. It is called
     * only when the criteria is "3" and that service is not already running.
     */
    private fun setPUDAlarm() {
        try {
            // PUD_TIMER holds minutes. An empty or non-numeric value throws and is only logged.
            val time = preferences!!.getString("PUD_TIMER", "")!!.toInt() * 60 * 1000
            val mgr = getSystemService(ALARM_SERVICE) as AlarmManager
            // Uses the same request code 0 as resetAlarm but a different target class, so the two
            // PendingIntents do not match and each keeps its own alarm.
            val pi =
                PendingIntent.getService(
                    this,
                    0,
                    Intent(this, UpdateLocationIntentService::class.java),
                    0
                )
            if (sdkVersion < Build.VERSION_CODES.KITKAT) {
                mgr.set(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + time, pi
                )
            } else if (Build.VERSION_CODES.KITKAT <= sdkVersion && sdkVersion < Build.VERSION_CODES.M) {
                mgr.setExact(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + time, pi
                )
            } else if (sdkVersion >= Build.VERSION_CODES.M) {
                mgr.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + time, pi
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            appendLog("UpdateLocationIntentService.com" + "  " + e.toString())
        }
    }

    /**
     * Shows a general notification, on Android O and above only; on older versions the method does
     * nothing. Tapping it opens TabHostActivity with MapScreen set to "true".
     */
    fun notification(title: String, body: String) {
        // showNotification uses this channel id too. Once a channel exists, creating it again does
        // not change its sound or importance, so whichever method creates it first sets those.
        val CHANNEL_ID = "my_channel_01"
        val att: AudioAttributes
        var sound = RingtoneManager
            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            try {
                var notificationManager =
                    OrbisRedAlert.getAppContext()!!
                        .getSystemService(NOTIFICATION_SERVICE) as NotificationManager

                val intent = Intent(this, TabHostActivity::class.java)

                intent.putExtra("MapScreen", "true")

                val pendingIntent = PendingIntent.getActivity(this, 0, intent, 0)
                att = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
                val pattern: LongArray = longArrayOf(1000, 1000, 1000, 1000, 1000)
                var vibrator: Vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
                // The pattern begins with a 1000 ms pause, then alternates 1000 ms on and off. A
                // repeat index of -1 plays it once.
                vibrator.vibrate(pattern, -1)

                var mBuilder = Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.app_icon).setContentTitle(title).setContentText(body)
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setSound(
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                    ).setStyle(Notification.BigTextStyle().bigText(body)).setContentIntent(
                        pendingIntent
                    )

                val importance = NotificationManager.IMPORTANCE_HIGH
                val mNotificationChannel = NotificationChannel(
                    CHANNEL_ID, "Notifications",
                    importance
                )
                mNotificationChannel.setSound(sound, att)
                mNotificationChannel.description = "Important Notification"
                mNotificationChannel.enableLights(true)
                mNotificationChannel.lockscreenVisibility =
                    Notification.VISIBILITY_PUBLIC
                mNotificationChannel.shouldShowLights()
                mNotificationChannel.lightColor = Color.RED

                val vibrationPattern: LongArray = longArrayOf(1000, 1000, 1000, 1000, 1000)
                mNotificationChannel.vibrationPattern = vibrationPattern
                mNotificationChannel.enableVibration(true)
                notificationManager.createNotificationChannel(mNotificationChannel)
                // Uses notification id 1, the same id as the O+ amber notification, so each
                // replaces the other on screen.
                notificationManager.notify(1, mBuilder.build())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Repeats the amber alert notification every 10 seconds
    private val notificationRunnable: Runnable = object : Runnable {
        @RequiresApi(api = Build.VERSION_CODES.O)
        override fun run() {
            showNotification()
            mainHandler!!.postDelayed(this, 10000L)
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun showNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val CHANNEL_ID = "my_channel_01"
            val sound = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val att: AudioAttributes
            var notificationManager =
                OrbisRedAlert.getAppContext()!!
                    .getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val pendingIntent =
                PendingIntent.getActivity(this, 0, Intent(this, SetAmberActivity::class.java), 0)
            att = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
            val pattern: LongArray = longArrayOf(1000, 1000, 1000, 1000, 1000)
            var vibrator: Vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
            // Vibrates directly, so the pattern plays on every 10-second repeat whatever the
            // channel settings.
            vibrator.vibrate(pattern, -1)

            var mBuilder = Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.app_icon).setContentTitle("Amber Alert")
                .setContentText("Amber Alert")
                .setAutoCancel(true)
                .setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                ).setContentIntent(
                    pendingIntent
                )

            // Importance MAX only applies if this call is the first to create the channel id.
            val importance = NotificationManager.IMPORTANCE_MAX
            val mNotificationChannel = NotificationChannel(
                CHANNEL_ID, "My Notifications",
                importance
            )
            mNotificationChannel.setSound(sound, att)
            mNotificationChannel.description = "Amber Alert"
            mNotificationChannel.enableLights(true)
            mNotificationChannel.lockscreenVisibility =
                Notification.VISIBILITY_PUBLIC
            mNotificationChannel.shouldVibrate()
            mNotificationChannel.lightColor = Color.RED
            val vibrationPattern: LongArray = longArrayOf(1000, 1000, 1000, 1000, 1000)
            mNotificationChannel.vibrationPattern = vibrationPattern
            mNotificationChannel.enableVibration(true)
            notificationManager.createNotificationChannel(mNotificationChannel)
            notificationManager.notify(1, mBuilder.build())
        } else {
            // NotificationCompat builds the notification for versions without channels.
            val mNotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val mBuilder =
                NotificationCompat.Builder(this)
            mBuilder.setContentTitle("Amber Alert")
            mBuilder.setTicker("Amber Alert")
            mBuilder.setAutoCancel(true)
            mBuilder.setDefaults(Notification.DEFAULT_ALL)
            mBuilder.setSmallIcon(R.drawable.app_icon)
            val pendingIntent =
                PendingIntent.getActivity(this, 0, Intent(this, SetAmberActivity::class.java), 0)
            mBuilder.setContentIntent(pendingIntent)
            mNotificationManager.notify(101, mBuilder.build())
        }
    }


    /**
     * Only builds amberTimerRunnable; the caller must post it. Each tick reads the counter text as
     * hours:minutes:seconds, stores the remaining time, shows the pre-alert and handles expiry. It
     * re-posts itself a second later.
     */
    private fun startHandler() {
        amberTimerRunnable = object : Runnable {
            @SuppressLint("NewApi", "LongLogTag")
            override fun run() {
                try {
                    // When the counter text is null the runnable does not re-post, so the loop
                    // ends until the next start command posts it again.
                    if (CounterClass.getFormatedTime() != null) {
                        val parts =
                            CounterClass.getFormatedTime().split(":".toRegex()).toTypedArray()
                        // The seconds part (parts[2]) is never read, so the stored remaining time
                        // is whole minutes.
                        val hour = parts[0]
                        val minute = parts[1]

                        val cal = Calendar.getInstance()
                        val dateFormat = SimpleDateFormat("HH:mm:ss")
                        dateTime = dateFormat.format(cal.time)
                        nowDate = dateFormat.parse(dateFormat.format(cal.time))
                        dateTimeDate = dateFormat.parse(dateTime)
                        val diff = nowDate!!.time - dateTimeDate!!.time
                        // Example: counter "01:20:35" gives 1 * 3600000 + 20 * 60000 = 4800000 ms,
                        // which is stored below as millisInFuture.
                        var hourInMillis = Integer.parseInt(hour) * 60 * 60 * 1000
                        val minuteInMillis = minute.toInt() * 60 * 1000
                        val countDownInterval = (hour.toInt() + minute.toInt() - diff).toInt()
                        // Pre-alert notification before the amber expires
                        if (CounterClass.getFormatedTime() != null && CounterClass.getFormatedTime()
                                .equals(
                                    "00:$amberPreAlertMinutes:$amberPreAlertSeconds",
                                    ignoreCase = true
                                )
                        ) {
                            Toast.makeText(
                                OrbisRedAlert.getAppContext(),
                                "$amberPreAlertMinutes:$amberPreAlertSeconds",
                                Toast.LENGTH_SHORT
                            ).show()
                            toggleNotificationLoop()
                        }
                        // Storing the remaining time on every tick lets onStartCommand restart the
                        // counter from it in a new process.
                        if (!CounterClass.getFormatedTime().equals("00:00:00", ignoreCase = true)) {
                            val editor: SharedPreferences.Editor = preferences!!.edit()
                            editor.putString(
                                "millisInFuture",
                                (hourInMillis + minuteInMillis).toString()
                            )
                            editor.putString("countDownInterval", countDownInterval.toString())
                            editor.commit()
                            appendLogAmberTime("Amber new time running..CurrentTime" + CounterClass.getFormatedTime())
                        } else appendLogAmberTime("Amber new time running..CurrentTime  " + "00:00:00" + ">")
                        // Amber time has run out
                        if (CounterClass.getFormatedTime().equals("00:00:00", ignoreCase = true)) {
                            val editor: SharedPreferences.Editor = preferences!!.edit()
                            editor.putString("millisInFuture", "")
                            editor.putString("countDownInterval", "")
                            editor.commit()
                            PwonSignal.sendPWONSignal(OrbisRedAlert.getAppContext(), "AMEXP")
                            appendLogAmberTime("Time after 00:00:00" + CounterClass.getFormatedTime())
                            counterClass = CounterClass.getInstance()
                            if (counterClass != null && CounterClass.getFormatedTime() != null) {
                                appendLogAmberTime("counterClass != null && CounterClass.getFormatedTime()!=null --Line no 265" +
                                        CounterClass.getFormatedTime())
                                // Clears both handler queues and the repeating notification before
                                // the counter is cancelled.
                                clearHandlers()
                                val amberServiceIntent =
                                    Intent(applicationContext, AmberService::class.java)
                                stopService(amberServiceIntent)
                                // Resets the counter text, then cancels the CounterClass instance
                                // and drops this service's reference to it.
                                CounterClass.setFormatedTime()
                                counterClass!!.cancel()
                                counterClass = null
                            }
                            // NEW_TASK is needed because the activity is started from a service
                            // context, not from an activity.
                            val intent = Intent(OrbisRedAlert.getAppContext(), RedAlertActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                            // millisInFuture is cleared a second time after the activity starts,
                            // so a restart does not resume the expired countdown.
                            val editor2: SharedPreferences.Editor = preferences!!.edit()
                            editor2.putString("millisInFuture", "")
                            editor2.commit()
                            notification("Orbis", "Amber Exceed")
                            timerHandler!!.removeCallbacks(amberTimerRunnable!!)
                        }
                        // Runs on every non-null tick, including the one that handled expiry.
                        timerHandler!!.postDelayed(this, 1000)
                    }
                } catch (e: Exception) {
                    // An exception skips the re-post above, so one failing tick ends the loop
                    // until the next start command.
                    appendLogAmberTime("exception$e")
                    Log.e("Exception", "$e")
                    e.printStackTrace()
                }
            }
        }
    }


    /**
     * Puts the service in the foreground on O and above. It uses a channel with IMPORTANCE_NONE
     * and notification id 3, so later start commands update the same notification.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun startMyOwnForeground() {
        val NOTIFICATION_CHANNEL_ID = "com.orbis.android"
        val channelName = "My Background Service"
        val chan = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            channelName, NotificationManager.IMPORTANCE_NONE
        )
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val manager = (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
        manager.createNotificationChannel(chan)
        val notificationBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
        val notification =
            notificationBuilder.setOngoing(false)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle("Orbis is tracking your location")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build()
        startForeground(3, notification)
    }

    /**
     * Returns null, so clients cannot bind; the service only runs through start commands.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Order of work: load preferences, enter the foreground, re-arm the alarm under a wake lock,
     * start helper services by position criteria, check the home area, then resume the amber loop
     * and the Bluetooth steps. These last steps sit outside the try, so they still run when an
     * earlier step throws.
     */
    @SuppressLint("InvalidWakeLockTag")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            preferences = getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startMyOwnForeground()
            } else {
                // Below O, an empty Notification with id 2 is used for foreground status.
                startForeground(2, Notification())
            }
            powerManager = getSystemService(POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FCFCFCFC")
            wakeLock.acquire()
            try {
                resetAlarm()
            } catch (e: Exception) {
                appendLog("UpdateCordinatesFusedApiService.com" + "  " + e.toString())
            }
            // Released right after resetAlarm returns or its exception is caught, so the lock
            // covers only the scheduling call.
            wakeLock.release()

            val fusedLocation = FusedLocation(this@UpdateCoordinatesFusedApiService)

            timerHandler = MainTimerHandler.getSubInstance()

            // Example: a stored minutes value of "5" becomes "05", matching the two-digit fields
            // of the counter text.
            amberPreAlertMinutes =
                checkLength(preferences!!.getString("AmberTimerPreAlertMinutes", "")!!)
            amberPreAlertSeconds =
                checkLength(preferences!!.getString("AmberTimerPreAlertSecond", "")!!)
            // On a String? receiver, equals returns false when the value is null, so a missing
            // criteria starts neither helper service.
            if (!isRecognitionServiceRunning && preferences!!.getString(
                    "gpsposcriteria",
                    ""
                ).equals("4", ignoreCase = true)
            ) {
                startService(
                    Intent(
                        this@UpdateCoordinatesFusedApiService,
                        BackgroundDetectedActivitiesService::class.java
                    )
                )
            }
            if (preferences!!.getString("gpsposcriteria", "")
                    .equals("3", ignoreCase = true) && !isPudUpdateLocationServiceRunning
            ) {
                setPUDAlarm()
            }
            appendLogAmberTime("Update cordinate servcie call")
            // The home check runs only when a home latitude is saved. Empty current coordinates
            // throw NumberFormatException here, which the outer catch logs.
            if (!Session(OrbisRedAlert.getAppContext()).getPrefrences("GeolatSaved", "")
                    .toString().isEmpty()
            ) {
                var distanceFromHome: Float = distance(
                    preferences!!.getString("currentLATTITUDE", "").toString().toDouble(),
                    preferences!!.getString("currentLONGITUDE", "").toString().toDouble(),
                    Session(OrbisRedAlert.getAppContext()).getPrefrences("GeolatSaved", "")
                        .toString().toDouble(),
                    Session(OrbisRedAlert.getAppContext()).getPrefrences("GeolngSaved", "")
                        .toString().toDouble()
                )
                // Both values are treated as metres. Example: distance 250 against radius "200"
                // takes the exit branch, and distance 150 takes the enter branch.
                if (distanceFromHome > Session(this).getPrefrences("radius", "")
                        .toString().toFloat()

                ) {
                    // ExitValue records the last edge: "false" after an exit and "true" after an
                    // entry. Each branch fires only on a change, or on the first check when the
                    // value is empty, so moves back and forth notify once each time.
                    if (Session(this).getPrefrences("ExitValue", "").toString().equals(
                            "true", ignoreCase = true
                        ) || Session(this).getPrefrences("ExitValue", "").toString().isEmpty()
                    ) {
                        Session(this).setPrefrences("ExitValue", "false")
                        notification(
                            "HomeSafe Exited - Orbis RedAlert",
                            "Orbis RedAlert has detected that you have exited the HomeSafe location."
                        )
                        // Sends the "HSL" signal through PwonSignal after the exit notification.
                        PwonSignal.sendPWONSignal(
                            OrbisRedAlert.getAppContext(),
                            "HSL"
                        )
                    }
                } else {
                    // Entering the home area also ends any running amber countdown: it removes the
                    // loop, clears the stored times, calls stopAmberCountdown and sends the "HSE"
                    // signal.
                    if (Session(this).getPrefrences("ExitValue", "").toString().equals(
                            "false", ignoreCase = true
                        ) || Session(this).getPrefrences(
                            "ExitValue",
                            ""
                        ).toString().isEmpty()
                    ) {
                        appendLogAmberTime("notification generate")
                        notification(
                            "HomeSafe Entered - Orbis RedAlert",
                            "Orbis RedAlert has detected that you entered the HomeSafe location. Any running Ambers will be stopped."
                        )
                        if (amberTimerRunnable != null && timerHandler != null) {
                            timerHandler!!.removeCallbacks(amberTimerRunnable!!)
                        }
                        // Cleared here as well as in stopAmberCountdown, because that method only
                        // writes when a counter instance and its text exist.
                        val editor: SharedPreferences.Editor = preferences!!.edit()
                        editor.putString("millisInFuture", "")
                        editor.putString("countDownInterval", "")
                        editor.commit()
                        stopAmberCountdown()
                        Session(this).setPrefrences("ExitValue", "true")
                        appendLogAmberTime("stop amber timer")
                        PwonSignal.sendPWONSignal(
                            OrbisRedAlert.getAppContext(),
                            "HSE"
                        )
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()

            appendLog("UpdateCordinatesFusedApiService.com" + "  " + e.toString())
        }

        // Resumes only when SetAmberActivity.timerTick is null and a remaining time is stored, so
        // the countdown is not resumed alongside that one.
        if ((SetAmberActivity.timerTick == null && !preferences!!.getString(
                "millisInFuture",
                ""
            )!!.isEmpty())
        ) {
            // In a new process no counter runs yet: it restarts from the stored time left.
            if (CounterClass.getFormatedTime() == null) {
                // The stored value is milliseconds, for example "4800000" for 1 h 20 min.
                CounterClass.initInstance(preferences!!.getString("millisInFuture", "")!!.toInt(), 0).start()
            }
            // The loop of an earlier start is removed, so only one loop ticks.
            if (amberTimerRunnable != null) timerHandler!!.removeCallbacks(amberTimerRunnable!!)
            startHandler()
            // The first tick runs after 64 ms; the runnable then re-posts itself every second.
            timerHandler!!.postDelayed(amberTimerRunnable!!, 64)
        }
        // Bluetooth scanning restarts only when no connection or live scan exists in this process, the
        // stored status says a button was connected before, and no click listener is registered.
        if (OrbisRedAlert.bleDeviceConnection == null && (scanningDisposable == null || scanningDisposable!!.isDisposed) &&
            Session(this).getPrefrences("SpotiPalDeviceStatus", "") == "Connected") {
            Session(OrbisRedAlert.getAppContext())
            if(Session.tordaLioDeviceClickListener==null)
            {
                scanningNearbyBluetooth()
            }
        }
        // After 5 seconds, if the button connection is up and no click subscription is live, its
        // clicks are subscribed to. Every start command schedules one of these checks.
        Handler().postDelayed({
            // Reads the shared companion fields when the check runs, so a connection made during
            // the 5 seconds is picked up.
            if (bleDeviceConnection != null && bleDeviceConnection!!.isDeviceConnected() &&
                (clickSubscription == null || clickSubscription!!.isDisposed)) {
                listenForButtonClicks()
            }
        }, 5000)
        return super.onStartCommand(intent, flags, startId)
    }
    /**
     * Appends one line, formatted as the time, "=>" and the text, to allexception.txt under a
     * folder on external storage, creating the folder and file when missing. Every failure is
     * caught, so logging never throws to the caller.
     */
    fun appendLog(text: String) {
        try {
            val currentTime = Calendar.getInstance().time
            val filePath = File(
                Environment.getExternalStorageDirectory()
                    .absolutePath + "/OrbisRedAletProLog/"
            )
            if (!filePath.exists()) {
                filePath.mkdirs()
            }
            val logFile = File(
                Environment.getExternalStorageDirectory().absolutePath
                        + "/OrbisRedAletProLog/" + "allexception" + ".txt"
            )
            // Appending needs the file to exist already; otherwise the branch below creates it and
            // writes the first line.
            if (logFile.exists()) {
                try {
                    val buf = FileWriter(logFile, true)
                    buf.write("$currentTime => $text")
                    buf.append("\n\r")
                    buf.close()
                } catch (e: IOException) {
                    // ignored
                }
            } else {
                // first create log file
                logFile.createNewFile()
                val fileOutput = FileOutputStream(logFile)
                fileOutput.flush()
                fileOutput.close()
                val writer = FileWriter(logFile)
                writer.append("$currentTime => $text")
                writer.append("\n\r")
                writer.flush()
                writer.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same format as appendLog, but the file name includes the stored "number" and the Android
     * release. For example, number "123" on release "10" gives amber_timer_log123_Android10.txt.
     */
    fun appendLogAmberTime(text: String) {
        try {
            val currentTime = Calendar.getInstance().time
            val filePath = File(
                Environment.getExternalStorageDirectory()
                    .absolutePath + "/OrbisRedAletProLog/"
            )
            if (!filePath.exists()) {
                filePath.mkdirs()
            }
            // If preferences is still null, the !! throws into the catch below and nothing is
            // written.
            val logFile = File(
                Environment.getExternalStorageDirectory().absolutePath
                        + "/OrbisRedAletProLog/" + "amber_timer_log" + preferences!!.getString("number", "")
                    .toString() + "_Android" + Build.VERSION.RELEASE + ".txt"
            )
            if (logFile.exists()) {
                try {
                    val buf = FileWriter(logFile, true)
                    buf.write("$currentTime => $text")
                    buf.append("\n\r")
                    buf.close()
                } catch (e: IOException) {
                    // ignored
                }
            } else {
                // first create log file
                logFile.createNewFile()
                val fileOutput = FileOutputStream(logFile)
                fileOutput.flush()
                fileOutput.close()
                val writer = FileWriter(logFile)
                writer.append("$currentTime => $text")
                writer.append("\n\r")
                writer.flush()
                writer.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * True while the 10-second amber notification loop is posted. clearHandlers also sets it to
     * false.
     */
    private var isTimerRunning = false
    /**
     * The first call shows the notification at once and starts the repeat; the next call removes
     * it from the main handler.
     */
    private fun toggleNotificationLoop() {
        if (!isTimerRunning) {
            isTimerRunning = true
            mainHandler = MainTimerHandler.getMainInstance()
            notificationRunnable.run()
        } else {
            isTimerRunning = false
            mainHandler!!.removeCallbacksAndMessages(null)
            mainHandler!!.removeCallbacks(notificationRunnable)
        }
    }

    /**
     * Toggles the button link. When connected with a live connection it disposes it and stores
     * "Disconnected"; otherwise it subscribes to connect(false). Every reported state updates
     * isConnected, and errors go to an empty handler.
     */
    fun buttonClickByService() {
        if (isConnected && connection != null) {
            connection!!.dispose()
            Toast.makeText(OrbisRedAlert.getAppContext(),"New connection state: Disconnected",Toast.LENGTH_SHORT).show()
            connection = null
            Session(OrbisRedAlert.getAppContext()).setPrefrences("SpotiPalDeviceStatus", "Disconnected")
            Session(OrbisRedAlert.getAppContext())
            Session.getTordaLioScanning("Disconnected")
        }else {
            // Throws when bleDeviceConnection is null; the scan callback sets it just before
            // calling this method.
            connection = bleDeviceConnection!!.connect(false).subscribe(
                    { newState ->
                        Log.e("ravi",newState)
                        isConnected = newState.equals("connected", ignoreCase = true)
                        Log.e("raviii","tst")
                    },
                    { }
            )
        }
    }

    /**
     * Stops a running countdown from outside the tick loop: it clears handlers and stored times,
     * stops AmberService, resets and cancels the counter, and sends "AMSP". It does nothing unless
     * a counter instance and its text exist.
     */
    private fun stopAmberCountdown() {
        try {
            counterClass = CounterClass.getInstance()
            if (counterClass != null && CounterClass.getFormatedTime() != null) {
                clearHandlers()
                val editor: SharedPreferences.Editor = preferences!!.edit()
                editor.putString("millisInFuture", "")
                editor.putString("countDownInterval", "")
                editor.commit()
                val amberServiceIntent =
                    Intent(applicationContext, AmberService::class.java)
                stopService(amberServiceIntent)
                CounterClass.setFormatedTime()
                counterClass!!.cancel()
                counterClass = null
                PwonSignal.sendPWONSignal(
                    OrbisRedAlert.getAppContext(),
                    "AMSP"
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Empties both MainTimerHandler queues and marks the notification loop stopped, then calls
     * clearInstance on MainTimerHandler. The timerHandler field still holds the handler fetched
     * earlier.
     */
    private fun clearHandlers() {
        mainHandler = MainTimerHandler.getMainInstance()
        subHandler = MainTimerHandler.getSubInstance()
        mainHandler!!.removeCallbacksAndMessages(null)
        mainHandler!!.removeCallbacks(notificationRunnable)
        isTimerRunning = false
        subHandler!!.removeCallbacksAndMessages(null)
        MainTimerHandler.clearInstance()
    }

    /**
     * Does no cleanup of its own. Pending alarms and the companion Bluetooth state stay in place
     * after the service is destroyed.
     */
    override fun onDestroy() {

            super.onDestroy()

    }

    /**
     * Process-wide Bluetooth state. It outlives any single service instance, so later start
     * commands can see an existing scan, connection or click subscription.
     */
    companion object {
        private const val INTERVAL_update: Int = 10 * 1000
        var bleDeviceConnection: BleInterface? = null
        var bluetoothAdapter: BluetoothAdapter? = null
        var bleScannerInterface: BleScanner? = null
        /**
         * onStartCommand restarts scanning only when this is null or disposed.
         */
        var scanningDisposable: Disposable? = null
        var connection: Disposable? = null
        var clickSubscription: Disposable? = null
        /**
         * Set from the connection callback in buttonClickByService and read there to decide
         * between disconnecting and connecting.
         */
        var isConnected = false
        /**
         * Only set to false in this class, so within one process only the first device the scan
         * reports gets a BleInterface.
         */
        var firstTimeScan = true
    }

    /**
     * Builds a new BleScanner on each call. If it is not already scanning, it starts a scan and
     * keeps the subscription; otherwise it disposes any previous subscription and stores null.
     */
    private fun scanningNearbyBluetooth() {
        val bluetoothManager = OrbisRedAlert.getAppContext()!!.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager.getAdapter()
        bleScannerInterface = BleScanner(OrbisRedAlert.getAppContext()!!, bluetoothAdapter!!)
        if (!bluetoothAdapter!!.isEnabled()) {
            // Only warns when Bluetooth is off; the scan is still attempted.
            Toast.makeText(OrbisRedAlert.getAppContext(), "Enable Bluetooth to pair SOS button", Toast.LENGTH_SHORT).show()
        }
        scanningDisposable =
            if (!bleScannerInterface!!.isScanning) {
                bleScannerInterface!!.startScanForDevices()
                    .subscribe(
                        {macAddress ->
                            if(firstTimeScan)
                            {
                                firstTimeScan = false;
                                // The reported address becomes the shared connection target, and
                                // buttonClickByService is then called with the new BleInterface.
                                bleDeviceConnection = BleInterface(OrbisRedAlert.getAppContext()!!, bluetoothAdapter!!, macAddress)
                                buttonClickByService()
                            }

                        }
                        ,
                        { }
                    )
            } else {
                // already scanning: stop the running scan
                if (scanningDisposable != null) scanningDisposable!!.dispose()
                null
            }
    }

    /**
     * A long press raises a red alert only while RedAlertSoSByTordaLio does not read "yes".
     * Setting the flag blocks repeat triggers until it is changed.
     */
    private fun listenForButtonClicks() {
        Log.e("rav","dismiss")
        Session(OrbisRedAlert.getAppContext())
        Session.getTordaLioScanning("Connected")

        // Every click result is logged and shown as a toast; only "long" can open
        // RedAlertActivity. Errors go to an empty handler, which leaves the subscription disposed,
        // and the next start command subscribes again.
        clickSubscription = bleDeviceConnection!!.subscribeToButtonClick()
            .subscribe(
                { result ->

                    Log.e("rav",result)
                    if(result.equals("long", ignoreCase = true))
                    {
                        if(preferences!!.getString("RedAlertSoSByTordaLio","").equals("yes",true) !=true) {
                            val editor: SharedPreferences.Editor = preferences!!.edit()
                            editor.putString("Triggerfrom", "RedAlert")
                            editor.putString("redalert","2")
                            editor.putString("RedAlertSoSByTordaLio","yes")
                            editor.commit()
                            var intent= Intent(OrbisRedAlert.getAppContext(), RedAlertActivity::class.java)
                            // NEW_TASK is required because the activity is started from the
                            // application context.
                            intent.flags=(Intent.FLAG_ACTIVITY_NEW_TASK)
                            OrbisRedAlert.getAppContext()!!.startActivity(intent)
                        }
                    }
                    Toast.makeText(OrbisRedAlert.getAppContext(),"New click: $result",Toast.LENGTH_SHORT).show()
                    Log.e("raviiiii","ButtonClickable")
                },
                { }
            )
    }

}
