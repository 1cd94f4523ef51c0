/*
 * Describes a login session; only resend_timeout is declared var, so it alone can change after the
 * object is built.
 */
package ru.selrenia.s281140.taxiliusi

data class LoginSessionInfo(val state: LoginSessionState,
                       val sessionId: String,
                       var resend_timeout: Int,
                       val captchaRequired: Boolean,
                       val error_code: Int,
                       val send_mode: LoginCodeMode?)
