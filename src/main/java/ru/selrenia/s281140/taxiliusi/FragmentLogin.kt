/*
 * Runs the phone login screen: on each resume it asks for a login session for the stored phone,
 * then changeMode switches the screen between loading, error, phone and captcha entry, code-sent
 * countdown and resend. The send button calls requestLoginCode; its reply either sets the resend
 * deadline and moves to SMS_SENT, or routes the error code to an inline message, a field error or
 * the fatal error screen. Typing a four-character code calls checkLoginCode, and on success a
 * UserInfo is handed to the activity. loginSessionInfo, lastRequestTime and lastRequestType are
 * shared by these callbacks, the countdown runnable and changeMode.
 */
package ru.selrenia.s281140.taxiliusi

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ru.selrenia.s281140.taxiliusi.databinding.LoginFormBinding

class FragmentLogin: Fragment() {
    /**
     * Bound to the main looper, so countdown ticks and the delayed captcha focus run on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var _binding: LoginFormBinding? = null
    /**
     * Throws between onDestroyView and the next onCreateView, which is why the server callbacks
     * check _binding or isVisible before touching views.
     */
    internal val binding get() = _binding!!

    /**
     * Absolute time, in the activity's corrected seconds, at which a resend becomes allowed; while
     * it is 0 the countdown runnable does nothing.
     */
    internal var lastRequestTime = 0L
    /**
     * Minute count last written into tvCodeSent, so the text is rebuilt only when the value
     * changes rather than on every tick.
     */
    private var lastResendMinutesLeft = 0
    /**
     * Null before a session arrives and after a fatal error; the send button and the code field do
     * nothing while it is null.
     */
    internal var loginSessionInfo: LoginSessionInfo? = null
    internal var lastRequestType: LoginCodeMode = LoginCodeMode.SMS

    private lateinit var sentTimerRunnable: Runnable

    /**
     * Read from manifest metadata; used as the default phone text, and a phone equal to it counts
     * as empty in requestInfo.
     */
    private var phonePrefix = ""
    /**
     * Each value matches one branch of changeMode.
     */
    enum class States {
        REQUESTING_INFO, NO_INFO, FATAL_ERROR, NEW, SMS_SENT, SMS_RESEND
    }

    /**
     * Codes match the numeric error codes passed to the login callbacks.
     */
    enum class LoginErrors(val code: Int) {
        ERROR_DATABASE(1),
        ERROR_SESSION_EXPIRED(2),
        ERROR_BAD_PHONE(3),
        ERROR_BAD_CAPTCHA(4),
        ERROR_RESEND_TOO_EARLY(5),
        ERROR_TOO_MANY_CODE_REQUESTS_MONTH(6),
        ERROR_TOO_MANY_CODE_REQUESTS_DAY(7),
        ERROR_TOO_MANY_CODE_REQUESTS_HOUR(8),
        ERROR_TAXI_SERVER_CONNECTION(9),
        ERROR_TAXI_SERVER_AUTH(10),
        ERROR_SEND_SMS(11),
        ERROR_WRONG_CODE(12),
        ERROR_TOO_MANY_WRONG_CODES(13);

        companion object {
            /**
             * Unknown codes fall back to ERROR_DATABASE, so fromInt(42) shows the common error
             * message.
             */
            fun fromInt(code: Int): LoginErrors =
                LoginErrors.values().firstOrNull { it.code == code } ?: ERROR_DATABASE
        }

        /**
         * The database, server connection and server auth codes all share the common message.
         */
        fun toString(context: Context): String {
            return when (this) {
                ERROR_DATABASE -> context.getString(R.string.login_error_common)
                ERROR_SESSION_EXPIRED -> context.getString(R.string.login_error_session_expired)
                ERROR_BAD_PHONE -> context.getString(R.string.login_error_bad_phone)
                ERROR_BAD_CAPTCHA -> context.getString(R.string.login_error_bad_captcha)
                ERROR_RESEND_TOO_EARLY -> context.getString(R.string.login_error_resend_too_early)
                ERROR_TOO_MANY_CODE_REQUESTS_MONTH -> context.getString(R.string.login_error_too_many_code_requests_month)
                ERROR_TOO_MANY_CODE_REQUESTS_DAY -> context.getString(R.string.login_error_too_many_code_requests_day)
                ERROR_TOO_MANY_CODE_REQUESTS_HOUR -> context.getString(R.string.login_error_too_many_code_requests_hour)
                ERROR_TAXI_SERVER_CONNECTION -> context.getString(R.string.login_error_common)
                ERROR_TAXI_SERVER_AUTH -> context.getString(R.string.login_error_common)
                ERROR_SEND_SMS -> context.getString(R.string.login_error_send_sms)
                ERROR_WRONG_CODE -> context.getString(R.string.login_error_wrong_code)
                ERROR_TOO_MANY_WRONG_CODES -> context.getString(R.string.login_error_too_many_wrong_codes)
            }
        }
    }

    private var currentMode = States.REQUESTING_INFO

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created once so that the same instance can be posted by itself and removed by onPause
        // and changeMode.
        sentTimerRunnable = Runnable {
            val act = (activity as MainActivity)
            val currentTimeSeconds = act.timeWithCorrectionSeconds
            if (lastRequestTime>0L) {
                // Minutes left, rounded up: 61 s left gives ceil(1.017) = 2, 60 s gives 1, and
                // just past the deadline -30 s gives ceil(-0.5) = 0, which switches to resend.
                val differenceMinutes = Math.ceil(((lastRequestTime-currentTimeSeconds) / 60.0f).toDouble()).toFloat().toInt()
                if (differenceMinutes==0) {
                    changeMode(States.SMS_RESEND)
                } else {
                    if (differenceMinutes!=lastResendMinutesLeft) {
                        lastResendMinutesLeft = differenceMinutes
                        binding.tvCodeSent.text = when(lastRequestType) {
                            LoginCodeMode.SMS -> getString(R.string.login_form_sent_message_sms, binding.etPhone.text.toString(), differenceMinutes)
                            LoginCodeMode.VOICE -> getString(R.string.login_form_sent_message_voice, binding.etPhone.text.toString(), differenceMinutes)
                        }
                    }
                    // Reposts itself every second until the minute count reaches zero or
                    // changeMode or onPause removes it.
                    handler.postDelayed(sentTimerRunnable, 1000L)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // A binding that already exists is reused; after onDestroyView it is null, so the layout
        // is inflated again.
        if (_binding == null) _binding = LoginFormBinding.inflate(inflater, container, false)
        val act = (activity as MainActivity)
        binding.bSendPhone.setOnClickListener {
            // Without a session the click is ignored; old field and message errors are cleared
            // before each request.
            loginSessionInfo?.let {
                binding.tilPhone.error = null
                binding.tilCaptcha.error = null
                binding.tilSMSCode.error = null
                binding.tvCodeRequestError.visibility = View.GONE
                // The reply gives an error code, a fatal flag, a captcha-invalid flag, the resend
                // delay in seconds and the channel used.
                requestLoginCode(it.sessionId, binding.etPhone.text.toString(), binding.etCaptcha.text.toString(), act.taxiInfo!!.currentCity_2) { errorCode, fatalError, captchaInvalid, resendSeconds, sendMode ->
                    if (!isVisible) return@requestLoginCode
                    if (errorCode == 0) {
                        // Deadline is now plus the delay: at 1000 s with a 120 s delay it becomes
                        // 1120, and the countdown shows 2 minutes.
                        lastRequestTime = act.timeWithCorrectionSeconds+resendSeconds
                        if (sendMode!=null)
                            lastRequestType = sendMode
                        if (loginSessionInfo!=null)
                            loginSessionInfo!!.resend_timeout = resendSeconds
                        changeMode(States.SMS_SENT)
                        // The phone is saved only after a successful send, so the next start
                        // prefills it.
                        val editor = act.sPref.edit()
                        editor.putString(LOGIN_LAST_PHONE, binding.etPhone.text.toString())
                        editor.apply()
                    } else {
                        val errorValue = LoginErrors.fromInt(errorCode)
                        // General errors go to the inline message, session and quota errors go to
                        // the fatal screen, and phone or captcha errors go to their fields with
                        // focus.
                        when (errorValue) {
                            LoginErrors.ERROR_DATABASE,
                            LoginErrors.ERROR_TAXI_SERVER_CONNECTION,
                            LoginErrors.ERROR_TAXI_SERVER_AUTH,
                            LoginErrors.ERROR_WRONG_CODE,
                            LoginErrors.ERROR_TOO_MANY_WRONG_CODES,
                            LoginErrors.ERROR_RESEND_TOO_EARLY, LoginErrors.ERROR_SEND_SMS -> {
                                binding.tvCodeRequestError.text = errorValue.toString(requireContext())
                                binding.tvCodeRequestError.visibility = View.VISIBLE
                            }
                            LoginErrors.ERROR_SESSION_EXPIRED, LoginErrors.ERROR_TOO_MANY_CODE_REQUESTS_MONTH, LoginErrors.ERROR_TOO_MANY_CODE_REQUESTS_DAY, LoginErrors.ERROR_TOO_MANY_CODE_REQUESTS_HOUR -> {
                                changeMode(States.FATAL_ERROR)
                                binding.tvSessionStartError.text = errorValue.toString(requireContext())
                            }
                            LoginErrors.ERROR_BAD_PHONE -> {
                                binding.tilPhone.error = errorValue.toString(requireContext())
                                focus(binding.etPhone, activity)
                            }
                            LoginErrors.ERROR_BAD_CAPTCHA -> {
                                binding.tilCaptcha.error = errorValue.toString(requireContext())
                                focus(binding.etCaptcha, activity)
                            }
                        }
                    }
                    // Runs after either branch: a rejected captcha is reloaded with focus, and a
                    // fatal reply drops the session, so further clicks do nothing until
                    // requestInfo gets a new one.
                    if (captchaInvalid) updateCaptcha(true)
                    if (fatalError) this.loginSessionInfo = null
                }
            }
        }
        var lastPhone = act.sPref.getString(LOGIN_LAST_PHONE, null)
        if (lastPhone == null) lastPhone = ""

        try {
            val app = act.packageManager.getApplicationInfo(
                act.packageName,
                PackageManager.GET_META_DATA
            )
            val bundle = app.metaData
            // Only NameNotFoundException is caught; in that case phonePrefix stays empty.
            phonePrefix = bundle["phone_prefix"] as String

        } catch (e: PackageManager.NameNotFoundException) {

        }

        // A saved phone wins over the prefix, and the cursor is placed at the end of the text.
        if (lastPhone.isNotEmpty()) binding.etPhone.setText(lastPhone) else binding.etPhone.setText(phonePrefix)
        binding.etPhone.setSelection(binding.etPhone.text!!.length)
        binding.bRetry.setOnClickListener { requestInfo() }
        binding.ivCaptcha.setOnClickListener { updateCaptcha(true) }
        // Only onTextChanged acts; the other two watcher methods are empty.
        binding.etSMSCode.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(
                s: CharSequence?, start: Int, count: Int, after: Int
            ) {
            }

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
                loginSessionInfo?.let { info ->
                    (binding.etSMSCode.text)?.let {
                        val code = it.toString()
                        // If the city id or its currency is missing, nothing happens, not even
                        // clearing the old errors.
                        act.taxiInfo?.currentCity_2?.let { cityId ->
                            act.taxiInfo?.currentCity?.currency?.let { currency ->
                                val referrer = act.sPref.getString(REFERRER, "") ?: ""
                                binding.tvCodeRequestError.visibility = View.GONE
                                binding.tilSMSCode.error = null
                                // The check runs only at exactly four characters, and again each
                                // time an edit brings the text back to four.
                                if (code.length == 4) {
                                    checkLoginCode(info.sessionId, act.devID, code, cityId, referrer) { errorCode, _, _, userName, userToken, rating, balance, userPhone ->
                                        if (errorCode == 0) {
                                            // The user is created only when all five fields are
                                            // present; rating is checked for null but 0.0f is
                                            // passed in its place.
                                            if (userName!=null && userToken!=null && rating!=null && balance!=null && userPhone!=null) {
                                                val newUser = UserInfo(
                                                    userName, 0.0f, balance, userToken, act.devID, ArrayList(), ArrayList(), userPhone, currency, ArrayList()
                                                )
                                                act.userAuthorized(newUser)
                                            }
                                        // Errors are shown only while the screen is.
                                        } else if (_binding != null) {
                                            val errorValue = LoginErrors.fromInt(errorCode)
                                            when (errorValue) {
                                                LoginErrors.ERROR_DATABASE,
                                                LoginErrors.ERROR_TAXI_SERVER_CONNECTION,
                                                LoginErrors.ERROR_TAXI_SERVER_AUTH -> {
                                                    binding.tvCodeRequestError.text = errorValue.toString(requireContext())
                                                    binding.tvCodeRequestError.visibility = View.VISIBLE
                                                }
                                                LoginErrors.ERROR_SESSION_EXPIRED, LoginErrors.ERROR_TOO_MANY_WRONG_CODES -> {
                                                    changeMode(States.FATAL_ERROR)
                                                    binding.tvSessionStartError.text = errorValue.toString(requireContext())
                                                    loginSessionInfo = null
                                                }
                                                LoginErrors.ERROR_WRONG_CODE -> {
                                                    binding.tilSMSCode.error = errorValue.toString(requireContext())
                                                }
                                                else -> {}
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        })
        return binding.root
    }

    /**
     * Stops the countdown while paused; onResume runs requestInfo, which restarts it through
     * SMS_SENT when a deadline is still pending.
     */
    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(sentTimerRunnable)
    }

    override fun onResume() {
        super.onResume()
        requestInfo()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun requestInfo() {
        changeMode(States.REQUESTING_INFO)
        // A phone equal to the bare prefix is sent as empty, and it then always leads to the NEW
        // mode below.
        val checkedPhone = if (binding.etPhone.text.toString()==phonePrefix) "" else binding.etPhone.text.toString()
        getLoginSession(checkedPhone) {
            // The screen may have been left before the reply; its views are gone then.
            if (_binding == null) return@getLoginSession
            if (it == null) {
                changeMode(States.NO_INFO)
            } else {
                if (it.state == LoginSessionState.ERROR) {
                    changeMode(States.FATAL_ERROR)
                    binding.tvSessionStartError.text = LoginErrors.fromInt(it.error_code).toString(requireContext())
                } else {
                    loginSessionInfo = it
                    // Phone entry is shown for a new session, for an empty phone, or for an
                    // existing session whose resend_timeout is -1. Otherwise a positive timeout
                    // sets the deadline and shows the countdown, and 0 or another negative value
                    // goes straight to resend.
                    if (it.state == LoginSessionState.NEW || checkedPhone.isEmpty() || (it.state == LoginSessionState.EXISTING && it.resend_timeout == -1)) {
                        changeMode(States.NEW)
                    } else {
                        if (it.resend_timeout > 0) {
                            val act = (activity as MainActivity)
                            val currentTimeSeconds = act.timeWithCorrectionSeconds
                            lastRequestTime = currentTimeSeconds+it.resend_timeout
                            if (it.send_mode!=null)
                                lastRequestType = it.send_mode
                            changeMode(States.SMS_SENT)
                        } else {
                            changeMode(States.SMS_RESEND)
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads a new captcha image for the current session and clears the typed answer; when focus is
     * asked for and the field lacks it, focus moves there after 500 ms.
     */
    internal fun updateCaptcha(focus:Boolean) {
        loginSessionInfo?.let {
            getLoginCaptcha(it.sessionId) {
                if (it!=null && _binding != null) {
                    binding.ivCaptcha.setImageBitmap(it)
                    binding.etCaptcha.setText("")
                    if (focus && !binding.etCaptcha.hasFocus())
                        handler.postDelayed({_binding?.etCaptcha?.focus(activity)}, 500L)
                }
            }
        }
    }

    /**
     * Every branch sets the visibility of the same view groups, so the result depends only on the
     * mode passed and not on the mode before.
     */
    internal fun changeMode(mode: States) {
        currentMode = mode
        // Any mode stops the countdown; SMS_SENT starts it again below.
        handler.removeCallbacks(sentTimerRunnable)
        // Clearing the code fires the text watcher, which can clear the code errors, but at length
        // 0 no check is sent.
        binding.etSMSCode.setText("")
        when (mode) {
            States.REQUESTING_INFO -> {
                binding.gLoading.visibility = View.VISIBLE
                binding.gInitError.visibility = View.GONE

                binding.gPhoneNumberGroup.visibility = View.GONE
                binding.gCaptchaGroup.visibility = View.GONE
                binding.tvCodeRequestError.visibility = View.GONE
                binding.tvCodeSent.visibility = View.GONE
                binding.tilSMSCode.visibility = View.GONE
            }
            States.NO_INFO -> {
                binding.gLoading.visibility = View.GONE
                binding.gInitError.visibility = View.VISIBLE
                binding.tvSessionStartError.setText(R.string.login_form_error_start_session)

                binding.gPhoneNumberGroup.visibility = View.GONE
                binding.gCaptchaGroup.visibility = View.GONE
                binding.tvCodeRequestError.visibility = View.GONE
                binding.tvCodeSent.visibility = View.GONE
                binding.tilSMSCode.visibility = View.GONE
            }
            // The caller writes tvSessionStartError after this call; this branch does not set that
            // text.
            States.FATAL_ERROR -> {
                binding.gLoading.visibility = View.GONE
                binding.gInitError.visibility = View.VISIBLE

                binding.gPhoneNumberGroup.visibility = View.GONE
                binding.gCaptchaGroup.visibility = View.GONE
                binding.tvCodeRequestError.visibility = View.GONE
                binding.tvCodeSent.visibility = View.GONE
                binding.tilSMSCode.visibility = View.GONE
            }
            States.NEW -> {
                binding.gLoading.visibility = View.GONE
                binding.gInitError.visibility = View.GONE

                binding.gPhoneNumberGroup.visibility = View.VISIBLE
                // Captcha is shown only when the session requires it: otherwise the phone field
                // gets focus, else the captcha is reloaded and its field gets focus.
                if (loginSessionInfo==null || !loginSessionInfo!!.captchaRequired) {
                    binding.gCaptchaGroup.visibility = View.GONE
                    binding.tvPhoneTitle.text =
                        getString(R.string.login_form_main_title)
                    focus(binding.etPhone, activity)
                } else {
                    binding.gCaptchaGroup.visibility = View.VISIBLE
                    binding.tvPhoneTitle.text = getString(R.string.login_form_main_title_with_captcha)
                    updateCaptcha(true)
                }
                binding.tilPhone.isEnabled = true
                binding.bSendPhone.isEnabled = true
                binding.tvCodeRequestError.visibility = View.GONE
                binding.tvCodeSent.visibility = View.GONE
                binding.tilSMSCode.visibility = View.GONE
            }
            States.SMS_SENT -> {
                binding.gLoading.visibility = View.GONE
                binding.gInitError.visibility = View.GONE

                binding.gPhoneNumberGroup.visibility = View.GONE
                binding.gCaptchaGroup.visibility = View.GONE
                binding.tvCodeRequestError.visibility = View.GONE
                binding.tvCodeSent.visibility = View.VISIBLE
                binding.tilSMSCode.visibility = View.VISIBLE
                // Draws the countdown text at once and starts the one-second ticks. The text may
                // have been replaced since, so the last minute count drawn no longer holds.
                lastResendMinutesLeft = 0
                // Run directly so the text appears at once instead of one second later.
                sentTimerRunnable.run()
                focus(binding.etSMSCode, activity)
            }
            // Phone and captcha come back so the code can be requested again, while the code field
            // stays visible for a code already received.
            States.SMS_RESEND -> {
                binding.gLoading.visibility = View.GONE
                binding.gInitError.visibility = View.GONE

                binding.gPhoneNumberGroup.visibility = View.VISIBLE
                binding.tvCodeRequestError.visibility = View.GONE
                if (loginSessionInfo==null || !loginSessionInfo!!.captchaRequired) {
                    binding.gCaptchaGroup.visibility = View.GONE
                } else {
                    binding.gCaptchaGroup.visibility = View.VISIBLE
                    updateCaptcha(false)
                }
                // The countdown text is replaced by a resend prompt that names the channel of the
                // last request.
                binding.tvCodeSent.text = when(lastRequestType) {
                    LoginCodeMode.SMS -> getString(R.string.login_form_resend_message_sms)
                    LoginCodeMode.VOICE -> getString(R.string.login_form_resend_message_voice)
                }
                binding.tvCodeSent.visibility = View.VISIBLE
                binding.tilSMSCode.visibility = View.VISIBLE
                focus(binding.etSMSCode, activity)
            }
        }
    }
}
