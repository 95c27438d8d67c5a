/*
 * Builds the Koin dependency graph for the staff app. A core module wires the session, the HTTP
 * clients, authentication, SSE realtime, OTA and the shared view models, and two role modules add
 * the driver and partner pieces. initStaffKoin starts Koin with the given BuildInfo,
 * platformModule, the core module and one role module. SecureStorage and BuildInfo are not
 * declared in the core module, so they must come from one of the other modules it is loaded with.
 */
package com.jalrovik.icab.shared.di

import com.jalrovik.icab.shared.core.BuildInfo
import com.jalrovik.icab.shared.data.api.ApiClient
import com.jalrovik.icab.shared.data.api.AppVersionApi
import com.jalrovik.icab.shared.data.api.ChauffeurApi
import com.jalrovik.icab.shared.data.api.createApiHttpClient
import com.jalrovik.icab.shared.data.api.createExternalHttpClient
import com.jalrovik.icab.shared.data.api.PartenaireApi
import com.jalrovik.icab.shared.data.api.StaffAuthApi
import com.jalrovik.icab.shared.data.realtime.SseClient
import com.jalrovik.icab.shared.data.realtime.StaffRealtime
import com.jalrovik.icab.shared.data.storage.SecureStorage
import com.jalrovik.icab.shared.data.storage.StaffSessionManager
import com.jalrovik.icab.shared.domain.repository.ChauffeurRepository
import com.jalrovik.icab.shared.domain.repository.OtaRepository
import com.jalrovik.icab.shared.domain.repository.PartenaireRepository
import com.jalrovik.icab.shared.domain.repository.StaffAuthRepository
import com.jalrovik.icab.shared.presentation.ota.OtaViewModel
import com.jalrovik.icab.shared.presentation.staff.ChauffeurCourseDetailViewModel
import com.jalrovik.icab.shared.presentation.staff.ChauffeurCoursesViewModel
import com.jalrovik.icab.shared.presentation.staff.ChauffeurDashboardViewModel
import com.jalrovik.icab.shared.presentation.staff.PartenaireDashboardViewModel
import com.jalrovik.icab.shared.presentation.staff.PartenaireVehiculesViewModel
import com.jalrovik.icab.shared.presentation.staff.RoleLoginViewModel
import com.jalrovik.icab.shared.presentation.staff.StaffPairingInitiatorViewModel
import com.jalrovik.icab.shared.presentation.staff.StaffPairingListenerViewModel
import com.jalrovik.icab.shared.presentation.staff.StaffProfileViewModel

import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Module Koin commun au staff : session, clients HTTP, API d'authentification,
 * temps réel SSE, OTA et viewmodels partagés.
 */
val staffCoreModule: Module = module {
    single { StaffSessionManager(get<SecureStorage>()) }
    // The token is read through a lambda rather than passed as a value. Each call of the lambda
    // asks the session manager again, so a token stored after login is seen without rebuilding
    // this single.
    single { createApiHttpClient({ get<StaffSessionManager>().currentToken() }, get<BuildInfo>().platform) }
    single { ApiClient(get()) }
    // The qualifier keeps this second client apart from the unqualified one, so a plain get() here
    // resolves to the token-aware client.
    single(named("externalHttpClient")) { createExternalHttpClient() }
    single { StaffAuthApi(get()) }
    single { StaffAuthRepository(get(), get()) }
    single { SseClient(get()) }
    single { StaffRealtime(get(), get()) }
    single { AppVersionApi(get()) }
    single { OtaRepository(get(), get()) }
    // OtaViewModel is a single, so every consumer shares one instance and its state.
    single { OtaViewModel(get()) }
    factory { RoleLoginViewModel(get()) }
    factory { StaffProfileViewModel(get(), get()) }
    // Viewmodels d'appairage
    factory { StaffPairingInitiatorViewModel(get()) }
    // The listener is a single while the initiator is a factory: one listener lives for the whole
    // Koin context, and each initiator injection is new.
    single { StaffPairingListenerViewModel(get(), get()) }
}

/** Primitives chauffeur mobiles. */
val chauffeurModule: Module = module {
    single { ChauffeurApi(get()) }
    single { ChauffeurRepository(get()) }
    // The dashboard is kept as one shared instance, but the course list and detail view models are
    // created anew on each injection.
    single { ChauffeurDashboardViewModel(get()) }
    factory { ChauffeurCoursesViewModel(get()) }
    factory { ChauffeurCourseDetailViewModel(get()) }
}

/** Module partenaire mobile. */
val partenaireModule: Module = module {
    single { PartenaireApi(get()) }
    single { PartenaireRepository(get()) }
    single { PartenaireDashboardViewModel(get()) }
    single { PartenaireVehiculesViewModel(get()) }
}

/** Point d'entrée Koin du staff (`BuildInfo` + plateforme + cœur staff + rôle). */
fun initStaffKoin(
    buildInfo: BuildInfo,
    roleModule: Module,
    appDeclaration: KoinApplication.() -> Unit = {},
) {
    // Wrapping the argument in a module makes it resolvable by get<BuildInfo>() in the core
    // module.
    val buildInfoModule = module { single { buildInfo } }
    // startKoin may only run once per process, so this function must not be called a second time.
    startKoin {
        // appDeclaration runs before the modules are registered, so its configuration is already
        // applied when they load.
        appDeclaration()
        modules(buildInfoModule, platformModule, staffCoreModule, roleModule)
    }
}
