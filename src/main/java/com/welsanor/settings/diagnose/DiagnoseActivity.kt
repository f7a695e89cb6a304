/*
 * Runs an on-device connectivity diagnosis and uploads its report. A tap goes through
 * LogCompressTask, which zips the log folder and asks whether to attach it. startDiagnose then
 * runs device info, network, messaging-server, SIP registration and test-call checks on a
 * background thread. Each step is recorded twice: as HTML in diagnoseLog and as plain text in the
 * TextView. The SIP steps wait on volatile status fields that the Linphone listener callbacks set,
 * and sendDiagnose posts the report and finishes the activity; a failed upload is kept in
 * preferences and offered again on the next onCreate.
 */
package com.welsanor.settings.diagnose

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.preference.PreferenceManager
import android.provider.Settings
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.Html
import android.text.Spanned
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.welsanor.messaging.common.Messaging
import org.apache.http.client.methods.HttpPost
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.json.JSONObject
import org.linphone.RootApplication
import org.linphone.core.LinphoneCall
import org.linphone.core.LinphoneCore
import org.linphone.core.LinphoneCoreException
import org.linphone.core.LinphoneProxyConfig
import unnamed.AppResources3
import unnamed.AppUtils
import unnamed.BroadcastHelper
import unnamed.CallMediaPolicy
import unnamed.ContentPart
import unnamed.FileContentBody
import unnamed.FileUtil
import unnamed.ImApiRequest
import unnamed.LibraryResources
import unnamed.LinphoneListeners
import unnamed.LinphoneManager
import unnamed.Logger2
import unnamed.NetworkUtils2
import unnamed.ProfileStore
import unnamed.ProgressBody
import unnamed.SessionManager
import unnamed.SipAccountFetcher
import unnamed.StringContentBody
import unnamed.XmppConnectionManager
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class DiagnoseActivity : AppCompatActivity(), LinphoneListeners.CallStateListener, LinphoneListeners.RegistrationListener {

    private lateinit var webView: WebView
    private var xmppConnection: XMPPTCPConnection? = null
    private lateinit var textDiagnose: TextView
    private lateinit var buttonDiagnose: Button
    /**
     * Registration outcome: 0 while pending, 1 after RegistrationOk, -1 after RegistrationFailed.
     * It is set by onRegistrationChanged, read by the waiting diagnose thread and reset to 0 by
     * resetState; it is volatile so the diagnose thread sees the callback's write.
     */
    @Volatile
    private var registrationStatus = 0
    /**
     * Uses the same 0/1/-1 scheme for fetching a SIP account; only the listener in requestAccount
     * moves it off 0.
     */
    @Volatile
    private var accountStatus = 0
    /**
     * Set when the diagnose call reaches CallReleased, which ends the outer stats loop in
     * startDiagnose.
     */
    @Volatile
    private var callReleased = false
    /**
     * True between StreamsRunning and CallEnd, CallReleased or Error; while it is true the
     * diagnose thread samples audio stats every second.
     */
    @Volatile
    private var streamsRunning = false
    /**
     * The diagnose test call, kept so onDestroy and onBackPressed can terminate it while its
     * streams run.
     */
    private var call: LinphoneCall? = null

    /**
     * Zip archive built by LogCompressTask. startDiagnose deletes it and sets this to null when
     * the user declines to attach it.
     */
    private var logFile: File? = null

    /**
     * Full HTML report sent to the server; every step appends to it, and it is carried across
     * recreation by onSaveInstanceState.
     */
    private var diagnoseLog: String = ""
    /**
     * Plain text copy of the TextView, taken by resetState after a run so onResume can show it
     * again.
     */
    private var diagnoseText: String = ""
    /**
     * Cleared by onBackPressed; the diagnose thread checks it between phases, and sendDiagnose
     * skips the upload once it is false.
     */
    private var running = true
    private val logKey = "Diagnose"
    private val activityName = "com.welsanor.hkbu.DiagnoseActivity"

    // HTML-formatted helpers (for the WebView log)
    private fun formatErrorHtml(text: String): String = "<font color=\"red\">$text</font>"

    // Spanned-formatted helpers (for the TextView)
    private fun toErrorSpanned(text: String): Spanned =
            Html.fromHtml(formatErrorHtml(text))

    /**
     * Builds the HTML device block: user, OS, screen, device id, app version, and private and
     * public IP. It runs on the diagnose thread because the public IP lookup is a blocking HTTP
     * call.
     */
    private fun buildDeviceInfo(context: Context): String {
        var info = "=========================<br>"
        info += "SSOID: ${ProfileStore.getUsername(context)}"
        val sdk = Build.VERSION.SDK_INT
        val version = Build.VERSION.RELEASE
        info += "<br>OS: Android ${getAndroidVersionName(sdk)}($version)"
        info += "<br>API Level: $sdk"
        val deviceName = Build.MANUFACTURER + " " + Build.MODEL
        info += "<br>Device: $deviceName"
        // Width in dp is pixels divided by density; for example, 1080 px at density 3.0 gives 360.
        val dpWidth = (context.resources.displayMetrics.widthPixels.toFloat() / context.resources.displayMetrics.density).toInt()
        val densityGroup = getDensityName(context)
        info += "<br>Density: $densityGroup($dpWidth)"
        if ((application as RootApplication).isTablet) {
            info += "(tablet)"
        } else {
            info += "(handset)"
        }
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        info += "<br>Using UDID: $androidId"
        var packageInfo: PackageInfo? = null
        try {
            packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        info += "<br>Version ${packageInfo!!.versionName} (${packageInfo.versionCode})"
        val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val ip = wm.connectionInfo.ipAddress
        // WifiManager gives the IPv4 address as an int with the first octet in the low byte, so
        // 0x0101A8C0 prints as 192.168.1.1.
        val privateIp = String.format("%d.%d.%d.%d",
                ip and 0xff,
                (ip shr 8 and 0xff),
                (ip shr 16 and 0xff),
                (ip shr 24 and 0xff))
        info += "<br>Private IP: $privateIp"
        var publicIp = ""
        var rd: BufferedReader? = null
        var isr: InputStreamReader? = null
        var con: HttpURLConnection? = null
        try {
            // Asks a public lookup service for this device's address as JSON and reads its "ip"
            // field; on any failure, Public IP is left empty.
            val url = URL("http://ip2country.sourceforge.net/ip2c.php?format=JSON")
            con = url.openConnection() as HttpURLConnection
            con.requestMethod = "GET"
            con.connect()
            isr = InputStreamReader(con.getInputStream())
            rd = BufferedReader(isr)
            val sb = StringBuffer()
            var line: String?
            while (true) {
                line = rd.readLine()
                if (line == null) break
                sb.append(line)
                sb.append('\r')
            }

            rd.close()
            isr.close()

            val jObject = JSONObject(sb.toString())
            publicIp = jObject.getString("ip")
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Closes the connection and readers whether or not the read succeeded; errors while
            // closing are only printed.
            try {
                con?.disconnect()
                rd?.close()
                isr?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        info += "<br>Public IP: $publicIp"
        info += "<br>=========================<br><br>"
        return info
    }

    /**
     * Maps display density to a bucket by exact match, so 2.0 gives XHDPI while any other value,
     * such as 3.0 or 1.75, gives XXHDPI.
     */
    private fun getDensityName(context: Context): String {
        val density = context.resources.displayMetrics.density.toDouble()
        return when (density) {
            0.75 -> "LDPI"
            1.0 -> "MDPI"
            1.5 -> "HDPI"
            2.0 -> "XHDPI"
            else -> "XXHDPI"
        }
    }

    /**
     * Binds the views, keeps the WebView hidden, and checks this activity's private preferences
     * for a report left by a failed upload. Either button clears that entry. Yes resends the
     * report without an attachment, and sendDiagnose then finishes the activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppUtils.setStatusBarColor(this, AppResources3.ColorRes.status_bar_bg)
        setContentView(AppResources3.LayoutRes.activity_diagnose)

        val toolbar = findViewById<View>(LibraryResources.Id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        webView = findViewById(AppResources3.IdRes.wvDiagnose)
        textDiagnose = findViewById(AppResources3.IdRes.tvDiagnose)
        textDiagnose.movementMethod = ScrollingMovementMethod()
        buttonDiagnose = findViewById(AppResources3.IdRes.btnDiagnose)
        webView.visibility = View.GONE

        val preferences = getPreferences(Context.MODE_PRIVATE)
        val previousLog = preferences.getString(logKey, "")
        if (previousLog!!.isNotEmpty()) {
            val dialog = AlertDialog.Builder(this)
            dialog.setTitle("Information")
            dialog.setMessage("Your previous diagnosis report wasn't sent " +
                    "successfully. Do you want to re-send it now?")
            dialog.setIcon(android.R.drawable.ic_dialog_info)
            dialog.setNegativeButton("No") { dialog, which ->
                dialog.dismiss()
                val editor = preferences.edit()
                editor.putString(logKey, "")
                editor.apply()
            }

            dialog.setPositiveButton("Yes") { dialog, which ->
                buttonDiagnose.isEnabled = false
                sendDiagnose(previousLog, false)
                dialog.dismiss()
                val editor = preferences.edit()
                editor.putString(logKey, "")
                editor.apply()
            }
            dialog.show()
        }

    }

    /**
     * Treats the toolbar up arrow as back, so it also stops the run and ends a live test call.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Bound to the diagnose button; the run itself starts only after LogCompressTask has zipped
     * the logs and the user has answered its dialog.
     */
    fun onDiagnoseClicked(v: View) {
        LogCompressTask(this).execute()
    }

    /**
     * Restores the report and text kept across recreation; the WebView stays hidden but still
     * receives the HTML.
     */
    override fun onResume() {
        super.onResume()
        if (diagnoseLog.isNotEmpty()) {
            webView.loadData(diagnoseLog, "text/html", null)
        }
        if (diagnoseText.isNotEmpty()) {
            textDiagnose.text = diagnoseText
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Ends the test call only when its streams are running; the listener itself is removed by the
     * diagnose thread.
     */
    override fun onDestroy() {
        if (call?.state == LinphoneCall.State.StreamsRunning && LinphoneManager.getCore() != null) {
            LinphoneManager.getCore()!!.terminateCall(call)
        }

        super.onDestroy();
    }

    /**
     * Stops later phases through running and ends a live test call.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        running = false
        if (call?.state == LinphoneCall.State.StreamsRunning && LinphoneManager.getCore() != null) {
            LinphoneManager.getCore()!!.terminateCall(call)
        }
    }

    /**
     * Names the archive yyyyMMddHHmm-<user>.zip from local time and the part of the bare JID
     * before '@'. Calendar.MONTH is zero-based, hence the +1. A JID user@host gives a name ending
     * in -user.zip.
     */
    private fun buildArchiveName(): String {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH) + 1
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)

        val jid = Messaging.getInstance().getBareJid(this)
        val username = jid.split("@")[0]

        return "" + year + AppUtils.padTwoDigits(month) +
                AppUtils.padTwoDigits(day) + AppUtils.padTwoDigits(hour) + AppUtils.padTwoDigits(minute) +
                "-$username.zip"
    }

    /**
     * Runs the full diagnosis on DiagnoseThread. Without sendLogs, the archive is deleted first so
     * nothing is attached. The listener is added before the thread starts, so registration and
     * call callbacks reach this activity during the run, and the button stays disabled until
     * resetState.
     */
    private fun startDiagnose(sendLogs: Boolean) {
        if (!sendLogs) {
            if (logFile != null && logFile!!.exists()) {
                logFile!!.delete()
            }
            logFile = null
        }

        LinphoneManager.addListener(this)
        textDiagnose.text = ""
        buttonDiagnose.isEnabled = false

        Thread(Runnable {
            // The listener stays until the run ends, also past onDestroy: its waits end only on
            // the callbacks.
            try {
            if (!running) {
                return@Runnable
            }

            var tmpString: String

            // -------------------
            //  Get Device Info
            // -------------------

            diagnoseLog = "<html><body>"
            // The device block goes into the HTML unchanged and into the TextView with <br> turned
            // into newlines.
            val deviceInfo = buildDeviceInfo(this@DiagnoseActivity)
            diagnoseLog += deviceInfo
            appendToView(deviceInfo.replace("<br>", "\n"))
            Log.d(logKey, deviceInfo.replace("<br>", "\n"))

            // --------------------------------
            // Connection Check before tests
            // --------------------------------
            appendLogLine("Checking device connection to server...", true)
            // Connectivity is reported once here. A mobile link also gets a speed class and, when
            // present, a label, giving for example " (slow connection)" when the label is empty.
            if (NetworkUtils2.isConnected(this@DiagnoseActivity)) {
                if (NetworkUtils2.isWifi(this@DiagnoseActivity)) {
                    appendLogLine("Reachable via Wi-Fi.", true)
                } else if (NetworkUtils2.isMobile(this@DiagnoseActivity)) {
                    appendLogLine("Reachable via Mobile network.", true)
                    val diagnoseLabel = NetworkUtils2.getNetworkSpeedLabel(this@DiagnoseActivity)
                    if (NetworkUtils2.isFastNetwork(this@DiagnoseActivity)) {
                        appendLogLine(" (fast connection", false)
                    } else {
                        appendLogLine(" (slow connection", false)
                    }
                    if (diagnoseLabel!!.isNotEmpty()) {
                        appendLogLine(", $diagnoseLabel" + ")", false)
                    } else {
                        appendLogLine(")", false)
                    }
                }
            } else {
                appendError("Not reachable")
            }

            // --------------------------
            // Diagnose Messaging Server
            // --------------------------
            if (!running) {
                return@Runnable
            }

            appendLogLine("About to diagnose Messaging", true)

            appendLogLine("Current messaging connection status:", true)
            // Reports the app's existing messaging connection before testing a fresh one; the HTML
            // and the TextView receive the same status by separate paths.
            diagnoseLog += getTimestampHtmlText() + if (XmppConnectionManager.getInstance(this).isConnected) "Connected" else formatErrorHtml("Not Connected")
            // Appending timestamp and adding text to Layout
            appendToView(getTimestampNewline())
            if (XmppConnectionManager.getInstance(this).isConnected) {
                appendToView("Connected")
            } else {
                appendSpannedToView(toErrorSpanned("Not Connected"))
            }

            appendLogLine("Trying to establish a new connection", true)
            // A fresh connection object built from the manager's config; only this object is
            // connected, logged in and dropped below.
            val config = XmppConnectionManager.getInstance(this@DiagnoseActivity).connectionConfig
            xmppConnection = XMPPTCPConnection(config)

            if (!running) {
                return@Runnable
            }

            // Credentials come from the default shared preferences; a missing key gives an empty
            // string.
            val preferences = PreferenceManager.getDefaultSharedPreferences(this)
            val username = preferences.getString("com.welsanor.messaging.pref.xmpp.username", "")
            val password = preferences.getString("com.welsanor.messaging.pref.xmpp.auth.password", "")

            try {
                appendLogLine("Connecting..", true)
                xmppConnection?.connect()
                appendLogLine("Messaging server connected.", true)

            } catch (e: SmackException) {
                appendError("SmackExceptionOccurred: ${e.message}")
                e.printStackTrace()

            } catch (e: IOException) {
                appendError("IOException occurred: ${e.message}")
                e.printStackTrace()

            } catch (e: XMPPException) {
                appendError("XMPPException occurred: ${e.message}")
                e.printStackTrace()
            }

            // Login is tried even when connect failed; in that case its exception is logged as a
            // second error.
            try {
                appendLogLine("Authenticating..", true)
                // The resource is android-<ANDROID_ID>-diagnose.
                xmppConnection?.login(username, password, "android-" + AppUtils.getAndroidId(this) + "-diagnose")
                appendLogLine("Connection authenticated", true)

            } catch (e: XMPPException) {
                appendError("XMPPException occurred: ${e.message}")
                e.printStackTrace()

            } catch (e: SmackException) {
                appendError("SmackExceptionOccurred: ${e.message}")
                e.printStackTrace()

            } catch (e: IOException) {
                appendError("IOException occurred: ${e.message}")
                e.printStackTrace()
            }

            // Drops the test connection and its reference, so no test connection is held past this
            // phase.
            if (xmppConnection?.isConnected!!) {
                xmppConnection?.disconnect()
            }
            xmppConnection = null

            appendLogLine("Messaging server diagnose finished", true)


            // ------------------------
            // Diagnose Call
            // -----------------------

            if (!running) {
                return@Runnable
            }

            if (NetworkUtils2.isConnected(this@DiagnoseActivity)) {
                appendLogLine("About to diagnose Call", true)

                // With a fixed extension, the configured account is checked and re-registered;
                // without one, an account is fetched and added for this run.
                tmpString = ProfileStore.getFixedExtension(this)
                if (tmpString.isNotEmpty()) {
                    appendLogLine("current SIP account:", true)
                    var accountAddress = LinphoneManager.getCore()!!.defaultProxyConfig.identity
                    appendLogLine(accountAddress, true)

                    if (LinphoneManager.getCore()!!.defaultProxyConfig.isRegistered) {
                        appendLogLine("registered", true)
                    } else {
                        appendError("not registered")
                    }

                    appendLogLine("Refreshing registration", true)
                    appendLogLine("Registration in progress", true)
                    // refreshRegisters leads to onRegistrationChanged, which moves
                    // registrationStatus off 0 and ends the wait below.
                    LinphoneManager.getCore().refreshRegisters()
                    // Busy-wait until the registration callback sets the status
                    while (registrationStatus == 0) {
                    }

                    if (registrationStatus == 1) {
                        appendLogLine("Registration successful", true)
                    } else if (registrationStatus == -1) {
                        appendError("Registration failed")
                    }

                } else {
                    appendLogLine("No fixed extension", true)
                    appendLogLine("Acquiring account and registering", true)

                    // requestAccount returns at once. Its onSuccess adds the account to
                    // LinphoneManager and sets accountStatus, after which the later wait needs a
                    // registration callback.
                    requestAccount()
                    while (accountStatus == 0) {
                    }

                    if (accountStatus == 1) {
                        appendLogLine("Acquired", true)
                    } else if (accountStatus == -1) {
                        appendError("failed to acquire account")
                    }

                    // Wait for registration only when account has acquired
                    if (accountStatus == 1) {
                        while (registrationStatus == 0) {
                        }

                        if (registrationStatus == 1) {
                            appendLogLine("Registered", true)
                        } else if (registrationStatus == -1) {
                            appendError("Registration failed")
                        }
                    }
                }

                if (!running) {
                    return@Runnable
                }

                // Reads the fixed extension again. The test call needs a successful registration
                // and, without a fixed extension, also a fetched account.
                tmpString = ProfileStore.getFixedExtension(this)
                if ((tmpString.isNotEmpty() && registrationStatus == 1)
                        || (tmpString.isEmpty() && accountStatus == 1 && registrationStatus == 1)) {

                    appendLogLine("Testing call..", true)
                    val core = LinphoneManager.getCore()!!
                    try {
                        // The callee and its display name both come from the diagnosis_call
                        // string; onCallStateChanged2 matches that display name to tell this call
                        // apart from any other.
                        val address = core.interpretUrl(getString(AppResources3.StringRes.diagnosis_call))
                        address.displayName = getString(AppResources3.StringRes.diagnosis_call)
                        val params = core.createCallParams(null)

                        CallMediaPolicy.getInstance().applyMediaParams(core, params)
                        // The call is audio only; low bandwidth mode is set when
                        // BroadcastHelper.isHighBandwidth returns false.
                        params.videoEnabled = false
                        if (!BroadcastHelper.isHighBandwidth(this)) {
                            params.enableLowBandwidth(true)
                            org.linphone.mediastream.Log.d("Low bandwidth enabled in call params")
                        }

                        call = core.inviteAddressWithParams(address, params)
                        // The outer loop waits for CallReleased; while streams run, the inner loop
                        // logs audio stats every second. count restarts at 0 each time the inner
                        // loop is entered, so the 11th sample (count 11 > 10) terminates the call,
                        // about 11 s after the streams start.
                        while (!callReleased) {
                            var count = 0
                            while (streamsRunning) {
                                val stats = call?.audioStats
                                ++count
                                // Takes the same lock as the @Synchronized appenders, so the six
                                // stat lines stay together in the log.
                                synchronized(this@DiagnoseActivity) {
                                appendLogLine("***** call audio stats updated *****", true)
                                tmpString = "<br>upload bandwith: " + stats?.uploadBandwidth
                                diagnoseLog += tmpString
                                appendToView(tmpString.replace("<br>", "\n"))
                                tmpString = "<br>download bandwith: " + stats?.downloadBandwidth
                                diagnoseLog += tmpString
                                appendToView(tmpString.replace("<br>", "\n"))
                                tmpString = "<br>receiver inter arrival jitter: " + stats?.receiverInterarrivalJitter
                                diagnoseLog += tmpString
                                appendToView(tmpString.replace("<br>", "\n"))
                                tmpString = "<br>receiver loss rate: " + stats?.receiverLossRate
                                diagnoseLog += tmpString
                                appendToView(tmpString.replace("<br>", "\n"))
                                tmpString = "<br>sender arrival jitter: " + stats?.senderInterarrivalJitter
                                diagnoseLog += tmpString
                                appendToView(tmpString.replace("<br>", "\n"))
                                tmpString = "<br>sender loss rate: " + stats?.senderLossRate
                                diagnoseLog += tmpString
                                appendToView(tmpString.replace("<br>", "\n"))
                                }
                                SystemClock.sleep(1000)
                                if (count > 10) core.terminateCall(call)
                            }
                        }

                        // accountStatus is 1 only when an account was fetched for this run, so
                        // only that case clears the SIP accounts afterwards.
                        if (accountStatus == 1) {
                            appendLogLine("Releasing account", true)
                            LinphoneManager.getInstance().clearAllSipAccounts()
                            appendLogLine("Account released", true)
                        }

                    } catch (e: LinphoneCoreException) {
                        appendError("LinphoneCoreException: ${e.message}")
                    }

                    SystemClock.sleep(500)
                } else {
                    appendError("Abort call diagnose")
                }

            } else {
                appendError("Network unreachable. Abort call diagnose")
            }

            // Closes the HTML document before upload; the lock keeps a late call-state append from
            // landing in between.
            synchronized(this@DiagnoseActivity) { diagnoseLog += getTimestampHtmlText() + "Diagnose finished</body></html>" }
            appendToView(getTimestampNewline() + "Diagnose finished")

            // Uploads, then resets the status fields for a new run; sendDiagnose also finishes the
            // activity when its upload ends.
            sendDiagnose(diagnoseLog, sendLogs)
            resetState()
            } finally {
                LinphoneManager.removeListener(this@DiagnoseActivity)
            }
        }, "DiagnoseThread").start()
    }

    /**
     * Posts the report as multipart on its own thread: an optional attachment part with the
     * archive, then a log part with the HTML body, plus app token and user agent headers. It
     * returns at once when running is false, for example after back.
     */
    private fun sendDiagnose(body: String, sendLogs: Boolean) {
        if (!running) return

        Thread(Runnable {
            ImApiRequest.getMethod(ImApiRequest.ImApiRequestType.SendDiagnose, true)
            val url = ImApiRequest.getUrl(this, ImApiRequest.ImApiRequestType.SendDiagnose, null, null)
            val payload = HttpPost(url)

            val config = Messaging.getInstance().serverConfig
            val appToken = config.token
            payload.setHeader("X-frSIP-App-Token", appToken)
            payload.setHeader("User-Agent", SessionManager.getUserAgent(this))
            // The token value is masked in the debug log.
            Logger2.debug("Header: X-frSIP-App-Token: ***")
            Logger2.debug("Header: User-Agent: ${SessionManager.getUserAgent(this)}")

            val entity = ProgressBody(NoOpProgressListener)
            if (sendLogs) {
                val fileBody = FileContentBody(logFile, FileUtil.getMimeType(logFile))
                entity.addPart(ContentPart("attachment", fileBody))
            }

            entity.addPart(ContentPart("log", StringContentBody(body)))

            try {
                payload.entity = entity
                val client = Messaging.getInstance().createHttpClient()
                val response = client.execute(payload)
                val statusCode = response.statusLine

                // On 200, the reference to the archive is dropped and a toast confirms the send;
                // other statuses show nothing and keep no copy.
                if (statusCode.statusCode == 200) {
                    logFile = null

                    runOnUiThread {
                        Toast.makeText(this@DiagnoseActivity,
                                getString(AppResources3.StringRes.diagnosis_successfully_sent),
                                Toast.LENGTH_LONG).show()
                    }
                }

            } catch (e: IOException) {
                e.printStackTrace()
                // Saves the body so onCreate can offer a resend.
                showSendFailure(body)

            } finally {
                // Deletes the archive while logFile still points to it, then finishes the activity
                // on every path out of this try.
                if (logFile != null && logFile!!.exists()) {
                    logFile!!.delete()
                }

                runOnUiThread { finish() }
            }
        }).start()
    }

    /**
     * The toast and the save run on the UI thread; the body goes to the same preference key that
     * onCreate reads.
     */
    private fun showSendFailure(body: String) {
        runOnUiThread {
            val preferences = getPreferences(Context.MODE_PRIVATE)
            val editor = preferences.edit()

            Toast.makeText(this@DiagnoseActivity,
                    getString(AppResources3.StringRes.unable_to_send_diagnosis_this_time),
                    Toast.LENGTH_LONG).show()
            editor.putString(logKey, body)
            editor.apply()
        }
    }

    /**
     * Runs on the UI thread. It snapshots the TextView text into diagnoseText, re-enables the
     * button and sets all four status fields back to their start values for the next run.
     */
    private fun resetState() {
        runOnUiThread {
            diagnoseText = textDiagnose.text.toString()
            buttonDiagnose.isEnabled = true
            registrationStatus = 0
            accountStatus = 0
            callReleased = false
            streamsRunning = false
        }
    }


    // Save current diagnose and diagnoseText
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // accountStatus, callReleased and streamsRunning are not saved; after recreation they keep
        // their initial values.
        outState.putString("diagnose", diagnoseLog)
        outState.putString("diagnoseText", diagnoseText)
        outState.putInt("registrationStatus", registrationStatus)

    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // The !! calls rely on onSaveInstanceState having put both strings, which it does because
        // neither field is ever null.
        diagnoseLog = savedInstanceState.getString("diagnose")!!
        diagnoseText = savedInstanceState.getString("diagnoseText")!!
        registrationStatus = savedInstanceState.getInt("registrationStatus")
    }

    /**
     * Fetches a SIP account for the messaging user asynchronously. On success it adds the account
     * through LinphoneManager with the profile address and sets accountStatus to 1; on failure it
     * sets -1.
     */
    private fun requestAccount() {
        val context = this
        val messaging = Messaging.getInstance()
        val username = messaging.getUsernameFromJid(context)

        SipAccountFetcher.companion.fetchSipAccount(context, username,
                object : SipAccountFetcher.SipAccountListener {
                    override fun onSuccess(account: String?, ext: String?, pswd: String?) {
                        LinphoneManager.getInstance().addSipAccount(ext, pswd,
                                ProfileStore.getAddress(this@DiagnoseActivity), true)
                        accountStatus = 1
                    }

                    override fun onFailure() {
                        accountStatus = -1
                    }
                })
    }

    /**
     * Synchronized on the activity, so appends from the diagnose thread and from call-state
     * callbacks don't interleave. When requested, a timestamp goes before the text: <br>[HH:mm:ss]
     * in the HTML and a newline form in the view.
     */
    @Synchronized
    private fun appendLogLine(text: String, timestamp: Boolean) {
        if (timestamp) {
            diagnoseLog += getTimestampHtmlText()
            appendToView(getTimestampNewline())
        }

        diagnoseLog += text
        appendToView(text)
    }

    /**
     * Like appendLogLine with a timestamp, but the text is red in both outputs.
     */
    @Synchronized
    private fun appendError(text: String) {
        diagnoseLog += getTimestampHtmlText() + formatErrorHtml(text)
        appendToView(getTimestampNewline())
        appendSpannedToView(toErrorSpanned(text))
    }

    /**
     * Each HTML entry starts a new line with the local time, for example <br>[14:05:09] followed
     * by the text.
     */
    private fun getTimestampHtmlText(): String {
        val timestamp = System.currentTimeMillis()
        val format = SimpleDateFormat("HH:mm:ss").format(Date(timestamp))
        return "<br>[$format] "
    }

    private fun getTimestampNewline(): String {
        val timestamp = System.currentTimeMillis()
        val format = SimpleDateFormat("HH:mm:ss").format(Date(timestamp))
        return "\n[$format] "
    }

    /**
     * TextView changes are posted to the UI thread because most callers run on background threads.
     */
    private fun appendToView(text: String) {
        runOnUiThread { textDiagnose.append(text) }
    }

    private fun appendSpannedToView(text: Spanned) {
        runOnUiThread { textDiagnose.append(text) }
    }

    /**
     * Only the first RegistrationOk or RegistrationFailed after a reset counts; other states and
     * later callbacks are ignored.
     */
    override fun onRegistrationChanged(proxyConfig: LinphoneProxyConfig?, state: LinphoneCore.RegistrationState?) {
        if (registrationStatus != 0) return

        if (state == LinphoneCore.RegistrationState.RegistrationOk) {
            registrationStatus = 1
        } else if (state == LinphoneCore.RegistrationState.RegistrationFailed) {
            registrationStatus = -1
        }
    }

    override fun onCallStateChanged2(call: LinphoneCall, state: LinphoneCall.State, message: String) {
        // Ignore any call that's not diagnose call
        val address = call.remoteAddress

        if (address.displayName != getString(AppResources3.StringRes.diagnosis_call)) {
            return
        }

        // CallReleased ends the outer wait loop; every other state is logged by name.
        if (state == LinphoneCall.State.CallReleased) {
            callReleased = true
            appendLogLine("CallReleased", true)
        } else {
            val text = state.toString()
            appendLogLine(text, true)
        }

        // Update state of stream - for getting stats for the call when stream is live
        if (state == LinphoneCall.State.CallEnd ||
                state == LinphoneCall.State.CallReleased || state == LinphoneCall.State.Error) {
            streamsRunning = false
        }

        if (state == LinphoneCall.State.StreamsRunning) {
            streamsRunning = true
        }
    }

    /**
     * Maps an API level to a release name; levels below 11, such as 9 or 10, fall through to
     * GingerBread.
     */
    fun getAndroidVersionName(version: Int): String {
        when (version) {
            19, 20 -> return "Kitkat"
            21, 22 -> return "Lollipop"
            11, 12, 13 -> return "Honeycomb"
            14, 15 -> return "Ice Cream Sandwich"
            16, 17, 18 -> return "Jelly Bean"
        }
        return "GingerBread"
    }

    // AsyncTask for compressing logs
    private inner class LogCompressTask(private val context: Context) : AsyncTask<Void, Void, String>() {

        private var progressDialog: ProgressDialog? = null

        override fun onPreExecute() {
            super.onPreExecute()

            // Shows a non-cancelable indeterminate spinner while zipping.
            progressDialog = ProgressDialog(context).apply {
                setMessage("Compressing logs..")
                isIndeterminate = true
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                show()
            }
        }

        /**
         * Runs off the UI thread: replaces any archive of the same name, zips every file in
         * filesDir/logs into it and returns its formatted size for the dialog.
         */
        override fun doInBackground(vararg params: Void?): String {
            logFile = File(context.filesDir, buildArchiveName())
            if (logFile!!.exists()) {
                logFile?.delete()
            }

            // Start compressing
            var fileList = File("${context.filesDir}/logs").listFiles()
            val files = arrayOfNulls<String>(fileList!!.size)
            for (i in fileList.indices) {
                files[i] = fileList!![i].path
            }

            FileUtil.zipFiles(files, logFile?.path)
            return FileUtil.formatFileSize(logFile!!.length().toFloat())
        }

        override fun onPostExecute(result: String) {
            showAttachDialog(result)
        }

        /**
         * Closes the spinner and asks the user; the dialog can't be cancelled, so one of its two
         * buttons always starts the run.
         */
        private fun showAttachDialog(fileSize: String) {
            progressDialog!!.dismiss()

            val dialog = AlertDialog.Builder(context)
            dialog.setTitle("Attach Logs?")
            dialog.setMessage("Attaching logs can be helpful for UChat developers to analyze the problem." +
                    "The archived log file size is $fileSize. Would you like to attach the log with the report?")
            dialog.setIcon(android.R.drawable.ic_dialog_alert)
            dialog.setNegativeButton("No") { dialog, which ->
                dialog.dismiss()
                startDiagnose(false)
            }

            dialog.setPositiveButton("Attach Logs") { dialog, which ->
                dialog.dismiss()
                startDiagnose(true)
            }

            dialog.setCancelable(false)
            dialog.show()
        }
    }
}
