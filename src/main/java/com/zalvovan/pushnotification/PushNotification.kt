/*
 * Registers this device's Firebase instance token with a push gateway, and reads or changes the
 * player's notice, game and night-notice push consent. Public calls first fetch the token
 * asynchronously. They then build a PushData snapshot from configuration, auth data and a
 * PushNotificationDataManager, and validate it. After that they either POST the snapshot to the
 * gateway through updatePushInfo or GET consent from the push URL. A successful POST stores a
 * comma-joined pushInfo string, which later "U" updates compare against to skip unchanged data.
 * Results reach listeners through posts to the main-looper handler, except after the POST, where
 * the network callback calls them directly.
 */
package com.zalvovan.pushnotification

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.zalvovan.Configuration
import com.zalvovan.Result
import com.zalvovan.auth.AuthDataManager
import com.zalvovan.base.GameDetails
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.network.NetworkHelper
import com.zalvovan.pushnotification.impl.PushNotificationDataManager
import com.zalvovan.pushnotification.impl.PushNotificationLog
import com.zalvovan.pushnotification.impl.PushNotificationLogger
import com.zalvovan.pushnotification.notification.NotificationChannelManager
import com.zalvovan.pushnotification.permission.PermissionRequestManager
import com.zalvovan.util.Utils

import org.json.JSONException
import org.json.JSONObject

import java.util.Locale

object PushNotification {

    /**
     * Created on first use; because it is bound to the main looper, every listener posted through
     * it runs on the main thread.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    internal val handler: Handler
        get() = mainHandler

    // Writes ON as true and OFF as false; any other type leaves the key unset
    val putAllowType: (JSONObject, String, AllowType) -> Unit = { params, key, allowType ->
        when (allowType) {
            AllowType.ON -> params.put(key, true)
            AllowType.OFF -> params.put(key, false)
            else -> {}
        }
    }

    /**
     * Only the context is used. Because of the short-circuit, isNewVersion, which also stores the
     * current version, is evaluated only when checkRegisterPush returns false.
     */
    private val gameDetailsListener: (Context, String, String?, String?) -> Unit = { context, _, _, _ ->
        if (checkRegisterPush(context) || isNewVersion(context)) {
            registerForRemoteNotificationInternal(context)
        }
    }

    /**
     * Only logs the changed keys and starts no registration.
     */
    private val authDataListener: (Set<String>, Map<String, Any?>, Map<String, Any?>) -> Unit = { changedKeys, _, _ ->
        PushNotificationLogger.d("auth data changed : $changedKeys")
    }

    const val VERSION = "4.8.1.0.3"

    /**
     * 알림 권한 획득 성공 코드
     */
    const val PERMISSION_CODE_GRANTED: Int = 0

    /**
     * 알림 권한 획득 불가능 코드
     */
    const val PERMISSION_CODE_DENIED: Int = -1

    /**
     * 알림 권한 해당없음 코드
     * 안드로이드 ver 33부터 런타임 권한 관리가 적용됨.
     */
    const val PERMISSION_CODE_NONE: Int = -99

    /**
     * Runs once, on first access to the object, so both listeners are attached before any public
     * call returns; the core's own push register is turned off so that registration goes only
     * through this object.
     */
    init {
        Log.i("PushNotification", "[Plug-in Version] PushNotification : $VERSION")
        ConfigurationImpl.getInstance().setUsePush(false)
        Log.i("PushNotification", "disable core's pushRegister")
        GameDetails.addListener(gameDetailsListener)
        AuthDataManager.addListener(authDataListener)
        // Registers the device again when the game token or the world changes.
        AuthDataManager.addListener(AuthDataManagerListener)
    }

    fun enabledForegroundNoticeNotification(
        context: Context
    ): Boolean {
        PushNotificationLog.printAPICalledLog("Boolean", context)
        // getPushDM builds a new PushNotificationDataManager each time, so the flag is read from
        // its store and not cached in this object.
        return getPushDM(context).enabledForegroundNoticeNotification
    }

    fun setEnabledForegroundNoticeNotification(
        context: Context,
        enabledForegroundNoticeNotification: Boolean
    ) {
        PushNotificationLog.printAPICalledLog(
            "void",
            context,
            enabledForegroundNoticeNotification
        )
        getPushDM(context).enabledForegroundNoticeNotification =
            enabledForegroundNoticeNotification
    }

    fun enabledForegroundGameNotification(
        context: Context
    ): Boolean {
        PushNotificationLog.printAPICalledLog("Boolean", context)
        return getPushDM(context).enabledForegroundGameNotification
    }

    fun setEnabledForegroundGameNotification(
        context: Context,
        enabledForegroundGameNotification: Boolean
    ) {
        PushNotificationLog.printAPICalledLog(
            "void",
            context,
            enabledForegroundGameNotification
        )
        getPushDM(context).enabledForegroundGameNotification =
            enabledForegroundGameNotification
    }

    /**
     * getBoolean throws JSONException when the key is missing or not a boolean;
     * getAllowPushNotification catches that and reports a failure with default types.
     */
    internal fun parseAllowPushNotification(jsonObject: JSONObject, name: String): AllowType {
        return if (jsonObject.getBoolean(name)) {
            AllowType.ON
        } else {
            AllowType.OFF
        }
    }

    /**
     * True when the caller asked to change nothing, in which case setAllowPushNotification reports
     * success without saving or sending anything.
     */
    internal fun isAllNone(allowTypes: AllowTypes): Boolean {
        return allowTypes.notice == AllowType.NONE &&
                allowTypes.game == AllowType.NONE &&
                allowTypes.nightNotice == AllowType.NONE
    }

    // 1000000 + 공지 * 100 + 게임 * 10 + 야간 공지, NONE 이면 저장된 값의 자리를 그대로 사용
    internal fun generateAllowCode(context: Context, playerID: String, allowTypes: AllowTypes): Int {
        // The stored flag defaults to 1000110 when the joined country is "KR" and to 1000111
        // otherwise, so by the formula above night notice defaults to off only for KR.
        val pushDM = getPushDM(context)
        val joinedCountryCode = AuthDataManager.getJoinedCountryCode(context)
        val pushAllowFlag = pushDM.loadPushAllowFlag(
            playerID,
            if ((joinedCountryCode ?: "") == "KR") 1000110 else 1000111
        )

        // Example: stored 1000110 with AllowTypes(notice = OFF) gives notice 0, game 1000110 % 100
        // / 10 = 1 and night 1000110 % 10 = 0, so the result is 1000000 + 0 + 10 + 0 = 1000010.
        val notice = when (allowTypes.notice) {
            AllowType.NONE -> pushAllowFlag % 1000 / 100
            AllowType.ON -> 1
            AllowType.OFF -> 0
        }
        val game = when (allowTypes.game) {
            AllowType.NONE -> pushAllowFlag % 100 / 10
            AllowType.ON -> 1
            AllowType.OFF -> 0
        }
        val nightNotice = when (allowTypes.nightNotice) {
            AllowType.NONE -> pushAllowFlag % 10
            AllowType.ON -> 1
            AllowType.OFF -> 0
        }
        // Only the last three digits of the stored flag are read; higher digits are replaced by
        // the fixed 1000000 base.
        return notice * 100 + 1000000 + game * 10 + nightNotice
    }

    /**
     * Reads the server's consent for this token and player with a GET to the push URL plus
     * /v1/push/allow. On any failure the listener gets default types (all NONE), never a partly
     * parsed result.
     */
    fun getAllowPushNotification(context: Context, listener: (Result, AllowTypes) -> Unit) {
        val apiName = "PushNotification.getAllowPushNotification"
        val wrappedListener = { result: Result, allowTypes: AllowTypes ->
            com.zalvovan.Log.APICallback(apiName, result.toString())
            PushNotificationLogger.d("getAllowPushNotification callback result : $result, allowTypes : $allowTypes")
            listener(result, allowTypes)
        }
        // Failure callbacks share this one default instance, in which all three types are NONE.
        val defaultAllowTypes by lazy { AllowTypes() }
        // Validation failures report this base plus the validation code, e.g. an empty game code
        // (-1) gives -8903001.
        val detailCodeBase = -8903000
        val path = "/v1/push/allow"

        getFirebaseInstanceIdToken {
            val token = it.second
            // The message is the one getFirebaseInstanceIdToken paired with the null token, either
            // the task's exception message or "token is null".
            if (token == null) {
                handler.post {
                    val message = it.first
                    wrappedListener(Result("GOOGLE_DOMAIN", Result.SERVICE, -1, message), defaultAllowTypes)
                }
                return@getFirebaseInstanceIdToken
            }

            val pushData = makePushData(context, token)
            // validate returns only the first failing check, so an empty game token (-3) lets the
            // GET proceed even when no push info was saved, while a missing saved info alone (-4)
            // stops it with -8903004.
            val validate = validate(pushData)
            // Validation codes other than 0 and -3 stop the request
            if (validate.first != 0 && validate.first != -3) {
                handler.post {
                    wrappedListener(
                        Result("NETMARBLES_DOMAIN", Result.SERVICE, detailCodeBase + validate.first, validate.second),
                        defaultAllowTypes
                    )
                }
                return@getFirebaseInstanceIdToken
            }

            val pushUrl = getPushUrl()
            // The URL comes from the "pushUrl" platform detail; without it no request is made.
            if (pushUrl.isNullOrEmpty()) {
                handler.post {
                    wrappedListener(Result(65538, "pushUrl is null or empty"), defaultAllowTypes)
                }
                return@getFirebaseInstanceIdToken
            }

            // Runs when the HTTP task finishes; every branch posts the callback to the main
            // handler.
            val httpAsyncTaskListener = HttpAsyncTask.HttpAsyncTaskListener { result, response ->
                if (result.isSuccess) {
                    try {
                        val jsonResponse = JSONObject(response)
                        // A body without "success" counts as a failure; a missing errorCode then
                        // becomes -1 and a missing errorMessage an empty string.
                        val isSuccess = jsonResponse.optBoolean("success", false)
                        if (isSuccess) {
                            // A missing resultData or any missing allow key throws, which lands in
                            // the catch below with the exception's message.
                            val resultData = jsonResponse.getJSONObject("resultData")
                            val allowTypes = AllowTypes(
                                parseAllowPushNotification(resultData, "allowNoticePush"),
                                parseAllowPushNotification(resultData, "allowGamePush"),
                                parseAllowPushNotification(resultData, "allowNightNoticePush")
                            )
                            handler.post { wrappedListener(result, allowTypes) }
                        } else {
                            val errorCode = jsonResponse.optInt("errorCode", -1)
                            val errorMessage = jsonResponse.optString("errorMessage", "")
                            handler.post {
                                wrappedListener(Result(1048580, errorCode, errorMessage), defaultAllowTypes)
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        handler.post {
                            wrappedListener(Result(1048580, e.message), defaultAllowTypes)
                        }
                    }
                } else {
                    // The message joins the transport result with its HTTP status and the path,
                    // e.g. "<message> : 500 (/v1/push/allow)".
                    handler.post {
                        wrappedListener(
                            Result(
                                1048580,
                                result.detailCode,
                                "${result.message} : ${result.httpStatusCode} ($path)"
                            ),
                            defaultAllowTypes
                        )
                    }
                }
            }

            // serviceCode carries the game code, registrationId the token and userKey the player
            // ID; the game token is not sent, which is why -3 is allowed above.
            val params = mapOf(
                "serviceCode" to pushData.gameCode,
                "registrationId" to token,
                "userKey" to pushData.playerID
            )
            val httpAsyncTask = HttpAsyncTask(pushUrl + path, "GET")
            httpAsyncTask.addHeader("Accept", "application/json")
            httpAsyncTask.execute(params, httpAsyncTaskListener)
        }
    }

    /**
     * Stores the new consent locally and then sends it to the gateway as an "A" update; NONE
     * entries keep the stored digits.
     */
    fun setAllowPushNotification(
        context: Context,
        allowTypes: AllowTypes,
        listener: ((Result) -> Unit)
    ) {
        val callbackId =
            PushNotificationLog.printAPICalledLog("void", context, allowTypes, listener)

        PushNotificationLogger.d("setAllowPushNotification called allowTypes : $allowTypes")

        val onResult: (Result) -> Unit = { result ->
            PushNotificationLogger.d("$callbackId result : $result")
            listener.invoke(result)
        }

        val successResult by lazy { Result(Result.SUCCESS, "Success") }
        val agreementsOperateType = "A"

        // The all-NONE check sits inside the token callback, so the token is still fetched even
        // when nothing will change.
        getFirebaseToken { (token, errorMessage) ->
            if (isAllNone(allowTypes)) {
                handler.post { onResult(successResult) }
                return@getFirebaseToken
            }

            // getFirebaseToken gives an empty token both on failure and when a successful task has
            // no token; in the second case errorMessage is empty too.
            if (token.isEmpty()) {
                handler.post { onResult(Result(Result.SERVICE, errorMessage)) }
                return@getFirebaseToken
            }

            val pushData = makePushData(context, token)
            val validation = validate(pushData)
            // Here a missing saved push info (-4) is accepted but an empty game token (-3) is not,
            // the opposite of getAllowPushNotification, because the POST carries the game token as
            // AccessToken.
            if (validation.first != 0 && validation.first != -4) {
                handler.post { onResult(Result(Result.SERVICE, validation.second)) }
                return@getFirebaseToken
            }

            // The flag is saved before the request is sent, and it stays saved whatever the
            // gateway answers.
            val allowCode = generateAllowCode(context, pushData.playerID, allowTypes)
            getPushDM(context).savePushAllowFlag(allowCode)
            // With type "A" the unchanged-data check in updatePushInfo is skipped, so this always
            // posts once validation passes there again.
            updatePushInfo(context, token, agreementsOperateType, null, onResult)
        }
    }


    /**
     * Stores the fetched token as the registration ID and then sends a "U" update; a null
     * resultCallback becomes a no-op listener so the flow still runs.
     */
    fun registerForRemoteNotification(
        context: Context,
        gameCode: String,
        playerId: String,
        resultCallback: ((Result) -> Unit)?
    ) {
        val apiName = "PushNotification.registerForRemoteNotification"
        val wrappedListener: ((Result) -> Unit)? = resultCallback?.let { callback ->
            { it: Result ->
                com.zalvovan.Log.APICallback(apiName, it.toString())
                PushNotificationLogger.d("registerForRemoteNotification callback result : $it")
                callback(it)
            }
        }

        getFirebaseInstanceIdToken {
            val token = it.second
            if (token == null) {
                handler.post {
                    wrappedListener?.invoke(Result("GOOGLE_DOMAIN", Result.SERVICE, -1, it.first))
                }
                return@getFirebaseInstanceIdToken
            }
            // Saved before the update is sent, so it stays even if that update fails or is skipped
            // as unchanged.
            getPushDM(context).saveRegistrationId(token)
            sendRegistrationId(context, token, gameCode, playerId, wrappedListener ?: {})
        }
    }

    // Sends the registration ID to the push server as this device's registration ("U"), for the
    // game and player of the session, which are the ones the caller names.
    private fun sendRegistrationId(
        context: Context,
        registrationId: String,
        gameCode: String,
        playerId: String,
        listener: (Result) -> Unit
    ) {
        // gameCode and playerId are only logged here; updatePushInfo takes the game and player
        // again from makePushData.
        PushNotificationLogger.d("sendRegistrationId gameCode : $gameCode, playerId : $playerId")
        updatePushInfo(context, registrationId, "U", null, listener)
    }

    // Reports the token as (errorMessage, token); token is null on failure
    private fun getFirebaseInstanceIdToken(listener: (Pair<String, String?>) -> Unit) {
        // Unlike getFirebaseToken, failures are logged with the PUSH_GET_TOKEN_ERROR tag and
        // signalled by a null token rather than an empty one.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                PushNotificationLogger.e("getInstanceId failed  : ${task.exception}", "PUSH_GET_TOKEN_ERROR")
                listener(Pair(task.exception?.message ?: "", null))
                return@OnCompleteListener
            }
            val token = task.result?.token
            if (token == null) {
                val message = "token is null"
                PushNotificationLogger.e(message, "PUSH_GET_TOKEN_ERROR")
                listener(Pair(message, null))
            } else {
                PushNotificationLogger.d("token : $token")
                listener(Pair("", token))
            }
        })
    }

    /**
     * Counts as registered once a non-blank pushInfo string is stored, which updatePushInfo writes
     * after a successful POST.
     */
    fun isRegistered(context: Context): Boolean {
        PushNotificationLog.printAPICalledLog("Boolean", context)

        val pushInfo = getPushDM(context).loadPushInfo()
        return !(pushInfo.isNullOrBlank())
    }

    /**
     * 알림 권한 요청 결과 코드(PERMISSION_CODE_*)를 전달받는 리스너
     */
    interface NotificationPermissionResultListener {
        fun onRequestPermissionResult(permissionCode: Int)
    }

    @JvmStatic
    fun getCurrentNotificationPermissionCode(context: Context): Int {
        // The result reflects only whether notifications are currently enabled, not whether a
        // permission request was ever shown.
        return if (Build.VERSION.SDK_INT >= 33) {
            if (PermissionRequestManager.areNotificationsEnabled(context)) {
                PERMISSION_CODE_GRANTED
            } else {
                PERMISSION_CODE_DENIED
            }
        } else {
            PERMISSION_CODE_NONE
        }
    }

    @JvmStatic
    fun requestNotificationPermission(context: Context, listener: NotificationPermissionResultListener) {
        if (Build.VERSION.SDK_INT >= 33) {
            // On a 33+ device, an app targeting an older SDK does not request POST_NOTIFICATIONS;
            // it creates the default channel and reports PERMISSION_CODE_NONE at once instead of
            // the user's choice.
            if (isTargetSdkAtLeast33(context)) {
                val permissions = arrayOf("android.permission.POST_NOTIFICATIONS")
                PermissionRequestManager.requestPermission(context,
                    permissions, object : PermissionRequestManager.PermissionsResultListener {
                        override fun onRequestPermissionsResult(
                            permissions: Array<String>,
                            grantResults: IntArray,
                            requestGranted: Boolean) {
                            // Only requestGranted decides the code; the per-permission
                            // grantResults are not inspected.
                            val code = if (requestGranted) {
                                PERMISSION_CODE_GRANTED
                            } else {
                                PERMISSION_CODE_DENIED
                            }
                            listener.onRequestPermissionResult(code)
                        }
                    }
                )
            } else {
                NotificationChannelManager.createDefaultChannel(context)
                listener.onRequestPermissionResult(PERMISSION_CODE_NONE)
            }
        } else {
            listener.onRequestPermissionResult(PERMISSION_CODE_NONE)
        }
    }

    private fun isTargetSdkAtLeast33(context: Context): Boolean {
        // getTargetSdkVersion on PackageManager needs API 31. Since the only caller runs on 33 or
        // later, the 0 branch, which makes the result false, is not reached from
        // requestNotificationPermission.
        val targetSdkVersion = if (Build.VERSION.SDK_INT >= 31) {
            context.packageManager.getTargetSdkVersion(context.packageName)
        } else {
            0
        }
        return targetSdkVersion >= 33
    }

    /**
     * 앱의 알림 설정 화면을 연다.
     * 유저가 직접 시스템 설정창을 통해 권한을 켤지 말지 판단해야함.
     */
    @JvmStatic
    fun openAppNotificationSettings(context: Context) {
        PermissionRequestManager.openAppNotificationSettings(context)
    }

    /**
     * 자동으로 푸시 설정을 하지 않겠다는 메소드
     */
    fun disableAutoRegister(context: Context) {
        PushNotificationLog.printAPICalledLog("void", context)
        // Clears only autoEnabled; checkRegisterPush still returns true once callRegister was set,
        // and a changed version still triggers registration.
        getPushDM(context).autoEnabled = false
    }

    fun registerForRemoteNotification(
        context: Context,
        listener: ((Result) -> Unit)
    ) {
        val callbackId =
            PushNotificationLog.printAPICalledLog("void", context, listener)

        PushNotificationLogger.d("registerForRemoteNotification called")

        // Set before the request and kept even if it fails, so later game-detail changes keep
        // re-registering regardless of disableAutoRegister.
        getPushDM(context).callRegister = true
        registerForRemoteNotificationInternal(context, listener = { result ->
            PushNotificationLogger.d("$callbackId result : $result")
            listener.invoke(result)
        })
    }

    /**
     * Defaults give a "U" update that is skipped when unchanged; a non-null savedWorld replaces
     * the current world ID in the posted JSON.
     */
    internal fun registerForRemoteNotificationInternal(
        context: Context,
        updateType: String = "U",
        savedWorld: String? = null,
        listener: ((Result) -> Unit)? = null
    ) {
        PushNotificationLogger.d("registerForRemoteNotificationInternal updateType : $updateType, savedWorld : $savedWorld")
        getFirebaseToken { (token, errorMessage) ->
            if (token.isEmpty()) {
                handler.post { listener?.invoke(Result(Result.SERVICE, errorMessage)) }
            } else {
                updatePushInfo(context, token, updateType, savedWorld, listener)
            }
        }
    }

    internal fun updatePushInfo(
        context: Context,
        registrationId: String,
        updateType: String,
        savedWorld: String?,
        listener: ((Result) -> Unit)?
    ) {
        val pushData = makePushData(context, registrationId)
        val validation = validate(pushData)
        // 푸시 정보가 아직 저장되지 않은 경우(-4)는 등록을 진행한다.
        if (validation.first != 0 && validation.first != -4) {
            handler.post { listener?.invoke(Result(Result.SERVICE, validation.second)) }
            return
        }

        // Only "U" updates are skipped when the saved info matches; any other type, such as "A",
        // is always posted.
        if (updateType == "U" && !needToUpdatePush(pushData)) {
            com.zalvovan.Log.v("PushNotification", "don't needToUpdatePush")
            handler.post { listener?.invoke(Result(Result.SUCCESS, "Success")) }
            return
        }

        com.zalvovan.Log.v("PushNotification", "needToUpdatePush")
        // If building the JSON throws, an empty object is still posted.
        val jsonObject = try {
            makeDeviceJson(pushData, updateType, savedWorld)
        } catch (e: JSONException) {
            e.printStackTrace()
            JSONObject()
        }

        val gatewayUrl = PlatformDetails.getGateWayUrl()
        // Appends the segments push, v4 and devices after whatever path the gateway URL already
        // has.
        val url = Uri.parse(gatewayUrl).buildUpon()
            .appendPath("push")
            .appendPath("v4")
            .appendPath("devices")
            .build().toString()
        com.zalvovan.Log.d("PushNotification", url)

        val networkHelper = NetworkHelper(url, "POST", NetworkHelper.CONVERTER_JSON_OBJECT)
        networkHelper.addHeaders(
            mapOf(
                "Content-Type" to "application/json",
                "GameCode" to pushData.gameCode,
                "AccessToken" to pushData.gameToken
            )
        )
        val path = "/v4/devices"
        // Unlike the early returns above, the listener here is called from the NetworkHelper
        // callback and not through handler.
        networkHelper.execute(jsonObject) { result, response ->
            PushNotificationLogger.d("$path result : $result, response : $response")
            if (result.isSuccess) {
                // Storing the info string makes the next identical "U" update a no-op and stops
                // validate from returning -4.
                pushData.pushDM.savePushInfo(makePushInfoWithPushData(pushData))
            }
            listener?.invoke(result)
        }
    }

    private fun getFirebaseToken(listener: (Pair<String, String>) -> Unit) {
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // A successful task with a null token yields ("", ""), which callers treat as
                // failure with an empty message.
                listener.invoke((task.result?.token ?: "") to "")
            } else {
                listener.invoke("" to (task.exception?.message ?: ""))
            }
        }
    }

    internal fun getPushUrl(): String? {
        return PlatformDetails.get("pushUrl")
    }

    /**
     * True when auto registration is still enabled or the app has called the public
     * registerForRemoteNotification(context, listener).
     */
    internal fun checkRegisterPush(context: Context): Boolean {
        val pushDM = getPushDM(context)
        return if (pushDM.autoEnabled) {
            com.zalvovan.Log.v("PushNotification", "checkRegisterPush:autoEnabled(true)")
            true
        } else if (pushDM.callRegister) {
            com.zalvovan.Log.v("PushNotification", "checkRegisterPush:callRegister(true)")
            true
        } else {
            com.zalvovan.Log.v("PushNotification", "checkRegisterPush:autoEnabled(false):isRegistered(false)")
            false
        }
    }

    // 저장된 버전이 현재 버전과 다르면 현재 버전을 저장하고 true
    internal fun isNewVersion(context: Context): Boolean {
        val pushDM = getPushDM(context)
        // Any difference, including no stored version at all, counts as new; the current version
        // is stored so the next call returns false.
        return if (pushDM.version != VERSION) {
            pushDM.version = VERSION
            true
        } else {
            false
        }
    }

    /**
     * Every call builds a fresh manager, so all shared state lives in its store, not in fields of
     * this object.
     */
    internal fun getPushDM(context: Context): PushNotificationDataManager {
        return PushNotificationDataManager(context)
    }

    /**
     * Compares whole strings, so a change in any field of makePushInfoWithPushData, e.g. locale or
     * world ID, triggers a post. Fields it leaves out, such as the allow flag, device key and game
     * token, do not.
     */
    private fun needToUpdatePush(pushData: PushData): Boolean {
        val pushInfo = makePushInfoWithPushData(pushData)
        val savedPushInfo = pushData.pushDM.loadPushInfo()
        return if (pushInfo == savedPushInfo) {
            com.zalvovan.Log.v("PushNotification", "savedPushInfo : $savedPushInfo")
            false
        } else {
            com.zalvovan.Log.v("PushNotification", "savedPushInfo : $savedPushInfo")
            com.zalvovan.Log.v("PushNotification", "pushInfo : $pushInfo")
            true
        }
    }

    /**
     * Checks run in this order and only the first failing one is reported; callers decide which
     * non-zero codes they tolerate.
     */
    internal fun validate(pushData: PushData): Pair<Int, String> {
        return when {
            pushData.gameCode.isEmpty() ->
                -1 to "gameCode is null or empty. try again after set gameCode."

            pushData.playerID.isEmpty() ->
                -2 to "playerID is null or empty. try again after createSession."

            pushData.gameToken.isEmpty() ->
                -3 to "gameToken is null or empty. try again after signIn."

            pushData.pushDM.loadPushInfo().isNullOrEmpty() ->
                -4 to "registerID is null or empty. try again after register."

            else ->
                0 to "validate"
        }
    }

    /**
     * The saved string is compared as a whole, so adding, removing or reordering a field here
     * makes every stored value differ and forces one re-registration.
     */
    internal fun makePushInfoWithPushData(pushData: PushData): String {
        return "SDKVersion=${pushData.version}," +
                "PlayerID=${pushData.playerID}," +
                "RegistrationID=${pushData.registrationId}," +
                "AppVersion=${pushData.appVersion}," +
                "Locale=${pushData.locale}," +
                "CountryCode=${pushData.countryCode}," +
                "JoinedCountryCode=${pushData.joinedCountryCode}," +
                "Region=${pushData.region}," +
                "TimeZone=${pushData.timeZone}," +
                "WorldID=${pushData.worldID}," +
                "Zone=${pushData.zone}"
    }

    @Throws(JSONException::class)
    private fun makeDeviceJson(pushData: PushData, operateType: String, savedWorld: String?): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("playerId", pushData.playerID)
        jsonObject.put("deviceKey", pushData.deviceKey)
        jsonObject.put("registrationId", pushData.registrationId)
        jsonObject.put("agreements", pushData.pushAllowFlag)
        jsonObject.put("osType", 0)
        jsonObject.put("geoLocation", pushData.countryCode)
        jsonObject.put("joinedCountry", pushData.joinedCountryCode)
        jsonObject.put("timeZone", pushData.timeZone)
        jsonObject.put("locale", pushData.locale)
        jsonObject.put("region", pushData.region)
        jsonObject.put("worldId", savedWorld ?: pushData.worldID)
        jsonObject.put("sdkVersion", VERSION)
        jsonObject.put("moduleVersion", "push")
        jsonObject.put("gameVersion", pushData.appVersion)
        jsonObject.put("operateType", operateType)
        return jsonObject
    }

    internal fun makePushData(context: Context, registrationId: String): PushData {
        val version: String = Configuration.getSDKVersion()
        // Missing values become empty strings so that validate can test them with isEmpty; zone
        // falls back to "real".
        val gameCode = Configuration.getGameCode() ?: ""
        val playerID = AuthDataManager.getPlayerID(context) ?: ""
        val gameToken = AuthDataManager.getGameToken(context) ?: ""
        val joinedCountryCode = AuthDataManager.getJoinedCountryCode(context) ?: ""
        val zone = Configuration.getZone() ?: "real"
        // Same country-based defaults as generateAllowCode, so both read the same stored flag the
        // same way.
        val defaultPushAllowFlag = if (joinedCountryCode == "KR") 1000110 else 1000111
        val pushDM = PushNotificationDataManager(context)
        val pushAllowFlag = pushDM.loadPushAllowFlag(playerID, defaultPushAllowFlag)
        // Prefers the Android ID, then the auth device key, then an empty string.
        val deviceKey = Utils.getAndroidID(context) ?: AuthDataManager.getDeviceKey(context) ?: ""
        val appVersion = Utils.getAppVersion(context) ?: ""
        val countryCode = PlatformDetails.getCountryCode(context) ?: ""
        val region = AuthDataManager.getRegion(context) ?: ""
        val timeZone: String = Utils.getTimeZoneOnLog()
        val worldID = AuthDataManager.getWorldID(context) ?: ""
        val locale = Locale.getDefault().toString()
        return PushData(
            gameCode, playerID, deviceKey, pushAllowFlag, gameToken, registrationId, version,
            appVersion, countryCode, joinedCountryCode, region, timeZone, zone, worldID, locale, pushDM
        )
    }

    /**
     * Built once per operation; it carries the data manager so that the later compare and the save
     * after a successful post use the same store.
     */
    internal data class PushData(
        val gameCode: String,
        val playerID: String,
        val deviceKey: String,
        val pushAllowFlag: Int,
        val gameToken: String,
        val registrationId: String,
        val version: String,
        val appVersion: String,
        val countryCode: String,
        val joinedCountryCode: String,
        val region: String,
        val timeZone: String,
        val zone: String,
        val worldID: String,
        val locale: String,
        val pushDM: PushNotificationDataManager,
    )

    /**
     * The fields are mutable and default to NONE, so a partly filled instance leaves the unset
     * settings unchanged.
     */
    data class AllowTypes(
        var notice: AllowType = AllowType.NONE,
        var game: AllowType = AllowType.NONE,
        var nightNotice: AllowType = AllowType.NONE
    )

    /**
     * NONE means "keep the stored setting" in generateAllowCode, and putAllowType writes nothing
     * for it; parsed server replies only ever yield ON or OFF.
     */
    enum class AllowType {
        NONE, ON, OFF
    }

}
