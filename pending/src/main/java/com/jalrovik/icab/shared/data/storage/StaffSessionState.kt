/*
 * Staff session phases: Loading before bootstrap, then Unauthenticated, or Authenticated with the
 * token and StaffUser.
 */
package com.jalrovik.icab.shared.data.storage

import com.jalrovik.icab.shared.data.model.StaffUser

sealed class StaffSessionState {
    data object Loading : StaffSessionState()
    data object Unauthenticated : StaffSessionState()
    data class Authenticated(val token: String, val user: StaffUser) : StaffSessionState()
}
