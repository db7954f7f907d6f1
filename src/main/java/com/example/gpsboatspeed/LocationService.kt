/*
 * Runs a foreground location service that receives high-accuracy fused fixes about once a second
 * and, while recording, filters them into a shared track and a running distance. It also speaks
 * kilometre milestones and minute-spaced pace checks through text-to-speech, and broadcasts every
 * fix with the recording state. The track, distance, start time and targets live in the companion
 * object, so other code can read them without binding. The per-instance fields only pace the
 * announcements. onCreate prepares the location client and speech engine, each onStartCommand
 * starts, resumes, resets or stops recording, and onDestroy removes the location callback and
 * shuts speech down.
 */
package com.example.gpsboatspeed

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.util.Locale

class LocationService : Service(), TextToSpeech.OnInitListener {

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var locationCallback: LocationCallback? = null
    
    private var tts: TextToSpeech? = null
    private var isTtsReady = false
    /**
     * Highest whole kilometre already spoken; it is reset to 0 with the track so milestones start
     * over.
     */
    private var lastAnnouncedKm = 0
    /**
     * Time of the last pace alert, or of the recording start, so that pace checks come at least
     * one minute apart.
     */
    private var lastAlertTime: Long = 0

    companion object {
        /**
         * Shared and observable by Compose, and only holds fixes accepted while recording.
         */
        val trackPoints: SnapshotStateList<Location> = mutableStateListOf<Location>()
        var totalDistance = 0.0
        var isRecording = false
        var startTime: Long = 0

        // Target values
        var targetDistKm: Double = 0.0
        var targetTimeMin: Double = 0.0
        var targetPace: Double = 0.0 // minutes per km
    }

    override fun onCreate() {
        super.onCreate()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        tts = TextToSpeech(this, this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createNotificationChannel()

        if (intent?.action == "STOP_SERVICE") {
            // Stop once the words are spoken, as onDestroy stops the speech engine
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                // stopSelf(startId) only stops the service if no newer start request has arrived
                // since this one.
                override fun onDone(utteranceId: String?) { if (utteranceId == "ActivityStopped") stopSelf(startId) }
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) { if (utteranceId == "ActivityStopped") stopSelf(startId) }
            })
            speak("Activity stopped", "ActivityStopped")
            stopForeground(STOP_FOREGROUND_REMOVE)
            // If speech never initialised, speak did nothing and no onDone will follow, so the
            // service stops at once.
            if (!isTtsReady) stopSelf()
            return START_NOT_STICKY
        }

        val wasRecording = isRecording
        // A missing extra, or a null intent after a sticky restart, keeps the current flag.
        isRecording = intent?.getBooleanExtra("isRecording", isRecording) ?: isRecording

        if (intent?.getBooleanExtra("clearTrack", false) == true) {
            trackPoints.clear()
            totalDistance = 0.0
            lastAnnouncedKm = 0
            startTime = System.currentTimeMillis()
            lastAlertTime = startTime
            
            targetDistKm = intent.getDoubleExtra("targetDist", 0.0)
            targetTimeMin = intent.getDoubleExtra("targetTime", 0.0)
            targetPace = intent.getDoubleExtra("targetPace", 0.0)
            
            // The pace is derived when none is given: 10 km in 60 minutes gives 6.0 minutes per
            // km.
            if (targetPace <= 0 && targetDistKm > 0 && targetTimeMin > 0) {
                targetPace = targetTimeMin / targetDistKm
            }

            speak("Recording started")
        } else if (isRecording && !wasRecording) {
            startTime = System.currentTimeMillis()
            lastAlertTime = startTime
            speak("Recording resumed")
        }

        val notificationText = if (isRecording) "Recording activity..." else "GPS Tracking active..."
        updateNotification(notificationText)

        // This keeps repeated start commands from registering a second location callback.
        if (locationCallback == null) {
            setupLocationUpdates()
        }

        return START_STICKY
    }

    private fun updateNotification(text: String) {
        val notification = NotificationCompat.Builder(this, "location")
            .setContentTitle("GPS Tracker")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_record)
            .setOngoing(true)
            .setSilent(true)
            .build()

        // Every call reuses id 1, so the same ongoing notification is replaced rather than a new
        // one added. From Q on, the location foreground type is declared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(1, notification)
        }
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // isTtsReady is only set on success. If initialisation fails, every later speak call
            // is silently skipped.
            tts?.language = Locale.US
            isTtsReady = true
        }
    }

    private fun speak(text: String, utteranceId: String = "ActivityAlert") {
        if (isTtsReady) {
            // QUEUE_ADD plays messages in order instead of cutting off one being spoken.
            tts?.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId)
        }
    }

    private fun checkPaceAndNotify() {
        val currentTime = System.currentTimeMillis()
        if (isRecording && targetPace > 0 && (currentTime - lastAlertTime) >= 60000) {
            val elapsedTimeMin = (currentTime - startTime) / 60000.0
            val currentDistKm = totalDistance / 1000.0
            
            var message = "Behind your target pace."
            // Under 10 m of distance no pace is computed, and the message stays "Behind". For
            // example, 12 minutes over 2.0 km gives 6.0 min/km: against a target of 5.8 that is
            // over 5.9, so "Behind"; against 6.0 it is "Within". This allows 0.1 min/km of slack.
            if (currentDistKm > 0.01) {
                val currentPace = elapsedTimeMin / currentDistKm
                if (!(currentPace > targetPace + 0.1)) { 
                    message = "Within target pace."
                }
            }
            
            speak(message)
            updateNotification(message)
            lastAlertTime = currentTime
        }
    }

    private fun checkDistanceAndNotify() {
        if (isRecording) {
            // The division is truncated, so 2999 m gives 2. If one step crosses two boundaries,
            // only the latest kilometre is spoken.
            val currentKm = (totalDistance / 1000.0).toInt()
            if (currentKm > lastAnnouncedKm) {
                val message = if (currentKm == 1) "1 kilometer completed" else "$currentKm kilometers completed"
                speak(message)
                lastAnnouncedKm = currentKm
            }
        }
    }

    private fun setupLocationUpdates() {
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                val location = locationResult.lastLocation ?: return

                if (isRecording) {
                    // Only fixes better than 20 m are kept. The first one seeds the track without
                    // adding distance.
                    if (location.accuracy < 20) {
                        if (trackPoints.isNotEmpty()) {
                            val lastLocation = trackPoints.last()
                            val distanceStep = lastLocation.distanceTo(location).toDouble()
                            
                            // Steps of 2 m or less are dropped, so stationary jitter does not add
                            // up. Small moves still count once the distance from the last kept
                            // point exceeds 2 m.
                            if (distanceStep > 2.0) {
                                totalDistance += distanceStep
                                trackPoints.add(location)
                                checkDistanceAndNotify()
                            }
                        } else {
                            trackPoints.add(location)
                        }
                    }
                }

                if (isRecording) {
                    // This runs on every fix, even rejected ones, so pace alerts continue while
                    // accuracy is poor.
                    checkPaceAndNotify()
                }

                // The broadcast goes out whether or not recording is on, so listeners get position
                // and accuracy while idle.
                val intent = Intent("LocationUpdate").apply {
                    putExtra("location", location)
                    putExtra("isRecording", isRecording)
                    putExtra("totalDistance", totalDistance)
                    putExtra("startTime", startTime)
                }
                sendBroadcast(intent)
            }
        }

        val locationRequest = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY, 1000L
        )
            .setMinUpdateIntervalMillis(1000L)
            .setWaitForAccurateLocation(false)
            .build()

        try {
            // Callbacks run on the main looper, so the companion state and the Compose list are
            // changed on the main thread.
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback!!,
                Looper.getMainLooper()
            )
        } catch (e: SecurityException) {
            // Without location permission no updates are requested
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Updates stop only if a callback was set up, which happens on the first start command.
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
        tts?.stop()
        tts?.shutdown()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                "location",
                "Activity Tracking",
                NotificationManager.IMPORTANCE_LOW
            )
            // The channel is created on every start command before updateNotification, because
            // from O on a notification needs its channel to exist.
            getSystemService(NotificationManager::class.java).createNotificationChannel(serviceChannel)
        }
    }
}
