/*
 * The plans and account addresses are built by appending fixed paths to the single base site
 * constant.
 */
package io.symetor.android.ui

/**
 * Shared product web destinations.
 */
object SymetorProductLinks {
    const val WEBSITE_URL = "https://vpn-portal.example"
    const val PLANS_URL = "$WEBSITE_URL/plans"
    const val ACCOUNT_URL = "$WEBSITE_URL/account"
}
