/*
 * Lists the four account-screen states that AccountGate.state chooses among.
 */
package com.dalnetra.app

enum class AccountState {
    NOT_CONFIGURED,
    SIGNED_OUT,
    VERIFY_EMAIL,
    SIGNED_IN,
}
