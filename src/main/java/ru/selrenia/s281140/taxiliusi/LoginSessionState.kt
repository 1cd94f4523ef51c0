/*
 * The three states a login session can report: error, new or existing.
 */
package ru.selrenia.s281140.taxiliusi

enum class LoginSessionState {
    ERROR,
    NEW,
    EXISTING;
}
