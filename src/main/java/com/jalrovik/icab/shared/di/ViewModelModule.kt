/*
 * Declares Koin bindings for the presentation view models, each built from repositories,
 * SessionManager or realtime clients resolved from other modules. Bindings marked single keep one
 * instance for the container's life, so whatever state it holds is shared by every caller, while
 * factory bindings hand out a fresh instance on every lookup. Nothing is built until first
 * requested, so a missing dependency surfaces only at that point.
 */
package com.jalrovik.icab.shared.di

import com.jalrovik.icab.shared.data.realtime.ClientRealtime
import com.jalrovik.icab.shared.data.realtime.SseClient
import com.jalrovik.icab.shared.data.storage.SessionManager
import com.jalrovik.icab.shared.domain.repository.AuthRepository
import com.jalrovik.icab.shared.domain.repository.ClientRepository
import com.jalrovik.icab.shared.domain.repository.CouponRepository
import com.jalrovik.icab.shared.domain.repository.CourseRepository
import com.jalrovik.icab.shared.domain.repository.GeocodeRepository
import com.jalrovik.icab.shared.domain.repository.MessageRepository
import com.jalrovik.icab.shared.domain.repository.OtaRepository
import com.jalrovik.icab.shared.domain.repository.RoutingRepository
import com.jalrovik.icab.shared.domain.repository.ServiceRepository
import com.jalrovik.icab.shared.domain.repository.VehiculeRepository
import com.jalrovik.icab.shared.presentation.auth.LoginViewModel
import com.jalrovik.icab.shared.presentation.auth.PairingInitiatorViewModel
import com.jalrovik.icab.shared.presentation.auth.PairingListenerViewModel
import com.jalrovik.icab.shared.presentation.auth.PasswordResetViewModel
import com.jalrovik.icab.shared.presentation.booking.BookingViewModel
import com.jalrovik.icab.shared.presentation.courses.CourseDetailViewModel
import com.jalrovik.icab.shared.presentation.courses.CoursesListViewModel
import com.jalrovik.icab.shared.presentation.home.HomeTrackingViewModel
import com.jalrovik.icab.shared.presentation.messages.MessagesViewModel
import com.jalrovik.icab.shared.presentation.onboarding.OnboardingViewModel
import com.jalrovik.icab.shared.presentation.ota.OtaViewModel
import com.jalrovik.icab.shared.presentation.piece.PieceViewModel
import org.koin.dsl.module

val viewModelModule = module {
    // Single: every screen that resolves it gets the same instance and whatever state it holds.
    single { OnboardingViewModel(get<AuthRepository>(), get<ClientRepository>(), get<SessionManager>()) }
    // Factory: each request yields a new instance, so nothing carries over between uses.
    factory { LoginViewModel(get<AuthRepository>()) }
    factory { PasswordResetViewModel(get<AuthRepository>()) }
    factory { PairingInitiatorViewModel(get<AuthRepository>()) }
    single { PairingListenerViewModel(get<AuthRepository>(), get<SessionManager>()) }
    // Needs eight dependencies; if any one is missing from the container, resolution fails on
    // first use.
    single { BookingViewModel(get<ServiceRepository>(), get<VehiculeRepository>(), get<CourseRepository>(), get<GeocodeRepository>(), get<CouponRepository>(), get<AuthRepository>(), get<RoutingRepository>(), get<SessionManager>()) }
    factory { CoursesListViewModel(get<CourseRepository>(), get<ClientRealtime>()) }
    factory { CourseDetailViewModel(get<CourseRepository>(), get<SseClient>()) }
    // Unlike the list view model above, this one is single, so one instance keeps its
    // ClientRealtime reference for the container's life.
    single { HomeTrackingViewModel(get<CourseRepository>(), get<ClientRealtime>()) }
    factory { MessagesViewModel(get<MessageRepository>()) }
    factory { PieceViewModel(get<ClientRepository>()) }
    single { OtaViewModel(get<OtaRepository>()) }
}
