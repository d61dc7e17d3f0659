/*
 * Holds the behaviour that all the app's screens share. onCreate injects dependencies, inflates
 * the layout the subclass supplies and fills an optional banner container; only when the instance
 * is HomeActivity does it also start the Play in-app update check, a permission request, the
 * pro-upgrade prompt and the review prompt. The rating and pro prompts cooperate through two
 * preference values, isRatingDone and ratingTime, which their dialog buttons write and onCreate
 * reads on a later launch. On the home screen, onResume loads a medium-rectangle ad, and whether
 * that load succeeds decides if back shows an exit dialog containing the ad or a
 * press-twice-to-exit toast. openQrDetailActivity parses scanned text with ZXing, opens the
 * matching detail screen and can save a history row through HomeViewModel.
 */
package com.pelmedex.qrscanner.view.activity

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.lifecycle.ViewModelProvider

import com.pelmedex.qrscanner.R
import com.pelmedex.qrscanner.model.QRCodeApplication
import com.pelmedex.qrscanner.model.dagger.PreferencesService
import com.pelmedex.qrscanner.rating.RateDialogManager
import com.pelmedex.qrscanner.utils.getUriFromFile
import com.pelmedex.qrscanner.utils.InterstitialUtils
import com.pelmedex.qrscanner.utils.isProAppInstall
import com.pelmedex.qrscanner.utils.toastInfo
import com.pelmedex.qrscanner.utils.Utils
import com.pelmedex.qrscanner.view.activity.reader.QRCodeDetailContactActivity
import com.pelmedex.qrscanner.view.activity.reader.QRCodeDetailEmailActivity
import com.pelmedex.qrscanner.view.activity.reader.QRCodeDetailEventActivity
import com.pelmedex.qrscanner.view.activity.reader.QRCodeDetailLocationActivity
import com.pelmedex.qrscanner.view.activity.reader.QRCodeDetailMessageActivity
import com.pelmedex.qrscanner.view.activity.reader.QRCodeDetailTelephoneActivity
import com.pelmedex.qrscanner.view.activity.reader.QRCodeDetailTextActivity
import com.pelmedex.qrscanner.view.activity.reader.QRCodeDetailUrlActivity
import com.pelmedex.qrscanner.view.activity.reader.QRCodeDetailWifiActivity
import com.pelmedex.qrscanner.viewmodel.HomeViewModel
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.google.zxing.client.result.AddressBookParsedResult
import com.google.zxing.client.result.CalendarParsedResult
import com.google.zxing.client.result.EmailAddressParsedResult
import com.google.zxing.client.result.GeoParsedResult
import com.google.zxing.client.result.ParsedResultType
import com.google.zxing.client.result.ResultParser
import com.google.zxing.client.result.SMSParsedResult
import com.google.zxing.client.result.TelParsedResult
import com.google.zxing.client.result.TextParsedResult
import com.google.zxing.client.result.URIParsedResult
import com.google.zxing.client.result.WifiParsedResult
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

import javax.inject.Inject

import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity

/**
 * Subclasses supply only the layout resource through getLayout; the other behaviour here branches
 * on whether the running instance is HomeActivity.
 */
abstract class BaseActivity : AppCompatActivity(){
    var mLastClickTime: Long = 0

    /**
     * Set by the listener in loadNativeAds. When true, back on the home screen opens the exit
     * dialog instead of the double-press toast.
     */
    private var isNativeAdsLoaded = false
    private var mAdView: AdView? = null
    @Inject lateinit var preferencesService: PreferencesService
    /**
     * True for two seconds after the first back press on the home screen; a second press inside
     * that window exits.
     */
    private var doubleBackToExitPressedOnce = false
    /**
     * Request code passed to both startUpdateFlowForResult calls.
     */
    private var requestUpdateCode = 1
    var appUpdateManager: AppUpdateManager? = null

    abstract fun getLayout(): Int
    private var installStateUpdatedListener: InstallStateUpdatedListener? = null
    /**
     * Main-thread executor for Play update task callbacks. It stays null outside HomeActivity, so
     * the update check in onResume is skipped on other screens.
     */
    private var playServiceExecutor: Executor? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (application as QRCodeApplication).appComponent.inject(this)
        setContentView(getLayout())

        // The container is optional, so layouts without an adLayout view get no banner.
        findViewById<LinearLayout>(R.id.adLayout)?.let {
            val adView = AdView(this)
            Utils.showBannerAd(adView,it,this)
        }
        supportActionBar?.apply {
            // The home screen is the root and gets no Up arrow; other screens handle Up in
            // onOptionsItemSelected.
            if (this@BaseActivity !is HomeActivity) {
                setDisplayHomeAsUpEnabled(true)
                setHomeButtonEnabled(true)
            }
        }
        if (this is HomeActivity){
            // The manager and executor must be assigned before updateChecker runs, because it uses
            // both through safe calls and would silently do nothing with nulls.
            appUpdateManager = AppUpdateManagerFactory.create(this)
            playServiceExecutor = TaskExecutors.MAIN_THREAD
            updateChecker()
            checkPermissionAndChooseItem()
            // A ratingTime of 0 means no pro reminder is pending, and the popup is skipped when
            // isProAppInstall returns true. Example: if Later was tapped 23 hours ago, the
            // difference converts to 0 days and nothing shows; after 25 hours TimeUnit truncates
            // it to 1 day and the popup appears.
            if (preferencesService.ratingTime!=0L && !isProAppInstall(this)){
                val diff = System.currentTimeMillis()-preferencesService.ratingTime
                val days = TimeUnit.DAYS.convert(diff,TimeUnit.MILLISECONDS)
                if (days >= 1){
                    showProPopup()
                }
            }
            askForRating()
        }

        InterstitialUtils.sharedInstance?.init(this)
    }

    /**
     * Runs only while isRatingDone is false and isReadyForReview is true. The Play review flow
     * marks rating done whatever its outcome, and a failed review request falls back to the app's
     * own rate dialog.
     */
    private fun askForRating() {
        if (!preferencesService.isRatingDone){
            if (preferencesService.isReadyForReview) {
                val manager = ReviewManagerFactory.create(this)
                val request = manager.requestReviewFlow()
                request.addOnCompleteListener { task: Task<ReviewInfo> ->
                    if (task.isSuccessful) {
                        // We got the ReviewInfo object
                        val reviewInfo = task.result
                        val flow = manager.launchReviewFlow(this, reviewInfo)
                        flow.addOnCompleteListener {
                            // The flow has finished. The API does not indicate whether the user
                            // reviewed or not, or even whether the review dialog was shown. Thus, no
                            // matter the result, we continue our app flow.
                            preferencesService.isRatingDone = true
                        }
                    } else {
                        // There was some problem, continue regardless of the result.
                        showRateAppFallbackDialog()
                    }
                }
            }
        }
    }

    /**
     * All three choices write the same two values, so askForRating will not run again, and
     * ratingTime starts the one-day countdown that onCreate checks for the pro popup.
     */
    private fun showRateAppFallbackDialog() {
        RateDialogManager.showRateDialog(this,object: RateDialogManager.RateUsCallback{
            override fun onRateSuccess() {
                preferencesService.isRatingDone = true
                preferencesService.ratingTime = System.currentTimeMillis()
            }

            override fun onFeedback() {
                preferencesService.isRatingDone = true
                preferencesService.ratingTime = System.currentTimeMillis()
            }

            override fun mayBeLater() {
                preferencesService.isRatingDone = true
                preferencesService.ratingTime = System.currentTimeMillis()
            }
        })
    }

    /**
     * The alert cannot be dismissed without a button, so one of them always sets the next state:
     * Later restarts the one-day timer, while the other two store 0 so onCreate stops showing the
     * popup.
     */
    private fun showProPopup() {
        alert(getString(R.string.buy_pro)) {
            cancellable(false)
            positiveButton(getString(R.string.ok_buy_now)) {
                preferencesService.ratingTime = 0L
            }
            negativeButton(getString(R.string.later)) {
                preferencesService.ratingTime = System.currentTimeMillis()
            }
            neutralButton(getString(R.string.no_thanks)) {
                preferencesService.ratingTime = 0L
            }
        }.show()
    }

    /**
     * Called only from onBackPressed, and only when isNativeAdsLoaded is true.
     */
    private fun showExitPopup() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.do_you_want_to_leave_app)
        val dialogView = layoutInflater.inflate(R.layout.dialog_exit_app, null)

        dialogView.findViewById<LinearLayout>(R.id.ll_ads_container_exit).removeAllViews()
        if (isNativeAdsLoaded) {
            if (mAdView != null) {
                // A view can have only one parent, and addView throws if the AdView is still
                // attached to the container from an earlier dialog, so that container is emptied
                // first.
                if (mAdView?.getParent() != null) {
                    (mAdView?.getParent() as ViewGroup).removeAllViews()
                }
                dialogView.findViewById<LinearLayout>(R.id.ll_ads_container_exit).addView(mAdView)
                // The custom view is set only when an AdView exists; otherwise the dialog shows
                // just the title and the two buttons.
                builder.setView(dialogView)
            }
        }
        builder.setPositiveButton(
            R.string.yes,
            DialogInterface.OnClickListener { _, _ -> finish() })
        // No has an empty handler: the dialog closes and the activity stays open.
        builder.setNegativeButton(
            R.string.No,
            DialogInterface.OnClickListener { _, _ ->

            })

        builder.show()
    }


    /**
     * Creates a new AdView on each call and replaces the previous one; isNativeAdsLoaded keeps its
     * old value until this request reports back.
     */
    private fun loadNativeAds() {
        mAdView = AdView(this)
        mAdView?.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        mAdView?.setAdSize(AdSize.MEDIUM_RECTANGLE)
        val adRequest = AdRequest.Builder().build()
        mAdView?.loadAd(adRequest)

        mAdView?.adListener = object : AdListener() {
            // Only these two callbacks feed the back-press logic through isNativeAdsLoaded.
            override fun onAdLoaded() {
                isNativeAdsLoaded = true
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                isNativeAdsLoaded = false
            }
        }
    }

    /**
     * Requests storage, contacts, camera and fine-location permissions together when the home
     * screen starts. The granted set is not read here.
     */
    private fun checkPermissionAndChooseItem(){
        Dexter.withActivity(this)
            .withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION)
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: MutableList<PermissionRequest>?,
                    token: PermissionToken?
                ) {
                    // Continuing the request lets the permission dialog appear again, instead of
                    // the request stopping at the point where a rationale would be due.
                    token?.continuePermissionRequest()
                }
            })
            .check()
    }

    override fun onResume() {
        super.onResume()
        // On each return to the home screen, update info is read again. A flexible update that has
        // finished downloading goes to updaterDownloadCompleted, and an immediate update that is
        // already running is resumed with the same request code.
        if (this is HomeActivity) {
            playServiceExecutor?.let {executor ->
                appUpdateManager?.appUpdateInfo?.addOnSuccessListener(executor) { appUpdateInfo ->
                    //FLEXIBLE:
                    // If the update is downloaded but not installed,
                    // notify the user to complete the update.
                    if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                        if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                            //Checking for Update downloaded status
                            updaterDownloadCompleted()
                        }
                    } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                        // If an in-app update is already running, resume the update.
                        appUpdateManager?.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.IMMEDIATE,
                            this,
                            requestUpdateCode)
                    }
                }
            }
        }
        if (this is HomeActivity)
            // The exit-dialog ad is reloaded every time the home screen resumes.
            loadNativeAds()
    }

    /**
     * Registers the install-state listener first, then requests update info and starts the first
     * flow type that is allowed.
     */
    private fun updateChecker() {
        // Create a listener to track request state updates.
        installStateUpdatedListener =
            InstallStateUpdatedListener { installState ->
                when (installState.installStatus()) {
                    // Reached when a flexible download finishes while the app is running, which is
                    // the same path onResume takes for a download that completed in the
                    // background.
                    InstallStatus.DOWNLOADED -> {
                        updaterDownloadCompleted()
                    }
                    InstallStatus.INSTALLED -> {
                        installStateUpdatedListener?.let { appUpdateManager?.unregisterListener(it) }
                    }
                }
            }

        // The listener must be registered before the update flow starts, or a DOWNLOADED state
        // could be missed. It unregisters itself once INSTALLED is reported, or at onDestroy.
        appUpdateManager?.registerListener(installStateUpdatedListener!!)
        val appUpdateInfoTask = appUpdateManager?.appUpdateInfo
        playServiceExecutor?.let {executor ->
            appUpdateInfoTask?.addOnSuccessListener(executor) { appUpdateInfo ->
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    // FLEXIBLE is tried first and IMMEDIATE only when flexible is not allowed; the
                    // break ensures at most one flow starts.
                    for(updateType in intArrayOf(AppUpdateType.FLEXIBLE, AppUpdateType.IMMEDIATE)) {
                        if(appUpdateInfo.isUpdateTypeAllowed(updateType)){
                            appUpdateManager?.startUpdateFlowForResult(appUpdateInfo, updateType, this, requestUpdateCode)
                            break
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Releases the listener if INSTALLED never arrived. On other screens both fields are null,
        // so nothing happens.
        installStateUpdatedListener?.let { appUpdateManager?.unregisterListener(it) }
        super.onDestroy()
    }

    /**
     * Forwards to the HomeActivity subclass; on any other screen the call does nothing.
     */
    private fun updaterDownloadCompleted() {
        if (this is HomeActivity) {
            this.updateDownloadCompleted()
        }
    }

    /**
     * Example on the home screen with no loaded ad: the first press at 0 ms sets the flag and
     * posts a reset for 2000 ms. A second press at 1500 ms exits, while a press at 2500 ms only
     * shows the toast again.
     */
    override fun onBackPressed() {
        if (this is HomeActivity) {
            if (isNativeAdsLoaded) {
                showExitPopup()
            } else {
                if (doubleBackToExitPressedOnce) {
                    super.onBackPressed()
                    return
                }
                this.doubleBackToExitPressedOnce = true
                toastInfo(this,R.string.toast_press_again_to_exit)
                Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
            }
        } else {
            // super.onBackPressed finishes the screen, and finishWithSlideAnimation then applies
            // the slide transition.
            super.onBackPressed()
            finishWithSlideAnimation()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up closes the screen with the slide animation, but the call still passes through to
        // super and returns its result.
        if (item.itemId == android.R.id.home) {
            finishWithSlideAnimation()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Each branch parses the same Result again in order to cast it to the type that branch
     * matched. The category stored with the history row follows the branch: 11 URI, 7 contact, 3
     * e-mail, 8 telephone, 6 event, 4 SMS, 5 location, 10 Wi-Fi, 9 text. Example: text parsed as
     * TEL saves its number with category 8 and opens the telephone screen.
     */
    fun openQrDetailActivity(barCodeValue : String, saveHistory : Boolean) {
        try {
            var textToSave : String = ""
            var category = 0
            // The format is fixed to QR_CODE and no raw bytes or result points are given, so
            // parsing works from the text alone.
            var result : Result = Result(barCodeValue,null,null,BarcodeFormat.QR_CODE)
            when(ResultParser.parseResult(result).type) {
                // Every detail screen receives the raw scanned text under the key QrCodeText and
                // parses it again itself; textToSave is only the short summary stored in history.
                ParsedResultType.URI -> {
                    val parsedResult = ResultParser.parseResult(result) as URIParsedResult
                    textToSave = parsedResult.getURI()
                    category = 11
                    startActivity<QRCodeDetailUrlActivity>("QrCodeText" to barCodeValue)
                }
                ParsedResultType.ADDRESSBOOK -> {
                    val parsedResult = ResultParser.parseResult(result) as AddressBookParsedResult
                    // A contact without a phone number, like an event without a summary or a place
                    // without a query below, saves an empty history text. An e-mail code without
                    // an address still throws, and the surrounding catch then drops the whole call,
                    // so no detail screen opens and nothing is saved.
                    textToSave = parsedResult.phoneNumbers?.firstOrNull().orEmpty()
                    category = 7
                    startActivity<QRCodeDetailContactActivity>("QrCodeText" to barCodeValue)
                }
                ParsedResultType.EMAIL_ADDRESS -> {
                    val parsedResult = ResultParser.parseResult(result) as EmailAddressParsedResult
                    textToSave = parsedResult.tos.get(0)
                    category = 3
                    startActivity<QRCodeDetailEmailActivity>("QrCodeText" to barCodeValue)
                }
                ParsedResultType.TEL -> {
                    val parsedResult = ResultParser.parseResult(result) as TelParsedResult
                    textToSave = parsedResult.number
                    category = 8
                    startActivity<QRCodeDetailTelephoneActivity>("QrCodeText" to barCodeValue)
                }
                ParsedResultType.CALENDAR -> {
                    val parsedResult = ResultParser.parseResult(result) as CalendarParsedResult
                    textToSave = parsedResult.summary.orEmpty()
                    category = 6
                    startActivity<QRCodeDetailEventActivity>("QrCodeText" to barCodeValue)
                }
                ParsedResultType.SMS -> {
                    val parsedResult = ResultParser.parseResult(result) as SMSParsedResult
                    textToSave = parsedResult.numbers[0]
                    category = 4
                    startActivity<QRCodeDetailMessageActivity>("QrCodeText" to barCodeValue)
                }
                ParsedResultType.GEO -> {
                    val parsedResult = ResultParser.parseResult(result) as GeoParsedResult
                    textToSave = parsedResult.query.orEmpty()
                    category = 5
                    startActivity<QRCodeDetailLocationActivity>("QrCodeText" to barCodeValue)
                }
                ParsedResultType.WIFI -> {
                    val parsedResult = ResultParser.parseResult(result) as WifiParsedResult
                    textToSave = parsedResult.ssid
                    category = 10
                    startActivity<QRCodeDetailWifiActivity>("QrCodeText" to barCodeValue)
                }
                else -> {
                    // Content matching none of the listed types is shown on the text screen and
                    // saved with category 9.
                    val parsedResult = ResultParser.parseResult(result) as TextParsedResult
                    textToSave = parsedResult.getText()
                    category = 9
                    startActivity<QRCodeDetailTextActivity>("QrCodeText" to barCodeValue)
                }

            }

            // History is written after the detail screen is started, so a failure while saving
            // does not stop navigation.
            if(saveHistory) saveDetailToDatabase(barCodeValue,category,1,textToSave)
            // The custom enter and exit animations apply to the detail screen that was just
            // started.
            overridePendingTransition(R.anim.enter, R.anim.exit)
        } catch (e : Exception) {

        }
    }

    /**
     * The ViewModel is scoped to this activity, so repeated calls reuse one HomeViewModel
     * instance. openQrDetailActivity always passes type 1.
     */
    fun saveDetailToDatabase(text : String,category : Int,type : Int,historyText : String) {
        ViewModelProvider(this).get(HomeViewModel::class.java).saveDetailToDb(text,category,type,historyText)
    }

    fun showNotification(path: String) {
        // The channel is created on API 26 and above on every call; creating a channel whose id
        // already exists does not add a second one.
        val notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel("qr code", "qr code", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val notificationBuilder = getNotification(this)
        notificationBuilder.apply {
            setContentTitle(getString(R.string.app_name))
            setContentText(getString(R.string.image_download_complete))
            setOnlyAlertOnce(true)
            setAutoCancel(true)
            setSmallIcon(R.drawable.ic_stat_qr_code)
        }
        // Tapping the notification opens the image at path in a viewer, with read access granted
        // on its content URI.
        val file = File(path)
        val fileUri = getUriFromFile(this,file)
        val intent = Intent(Intent.ACTION_VIEW,fileUri)
        intent.setDataAndType(fileUri, "image/*")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // Request code 0 with FLAG_UPDATE_CURRENT means a matching pending intent is reused with
        // its extras refreshed.
        val pendingIntent = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT)

        notificationBuilder.setContentIntent(pendingIntent)
        // The notification id is fixed at 1, so each new download notification replaces the
        // previous one.
        notificationManager.notify(1, notificationBuilder.build())
    }

    /**
     * The channel id must match the one created in showNotification, or the notification has no
     * channel on API 26 and above.
     */
    private fun getNotification(context: Context) : NotificationCompat.Builder {
        val notificationBuilder = NotificationCompat.Builder(context, "qr code")
        with(notificationBuilder) {
            setOnlyAlertOnce(true)
            setPriority(NotificationCompat.PRIORITY_HIGH)
        }
        return notificationBuilder
    }

    /**
     * finish comes first, and the transition set right after it applies to this activity's exit.
     */
    fun finishWithSlideAnimation(){
        finish()
        overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right)
    }
    fun finishWithFade(){
        finish()
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out)
    }
    interface AdCompleteListener {
        fun onShowNextScreen()
    }
}
