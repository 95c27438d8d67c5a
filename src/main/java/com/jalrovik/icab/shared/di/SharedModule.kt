/*
 * Wires the app's dependency graph with Koin. initKoin starts the container with the caller's
 * setup, the given BuildInfo, a platform module, these shared singletons and the view-model
 * module. Each API wrapper and repository in sharedModule is one instance built from its
 * constructor dependencies through get(), so the HTTP client, session store and realtime client
 * are shared by everything that asks for them. Bindings are created lazily on first request, so
 * the order of declarations here does not matter.
 */
package com.jalrovik.icab.shared.di

import com.jalrovik.icab.shared.core.BuildInfo
import com.jalrovik.icab.shared.data.api.ApiClient
import com.jalrovik.icab.shared.data.api.AppVersionApi
import com.jalrovik.icab.shared.data.api.AuthApi
import com.jalrovik.icab.shared.data.api.ClientApi
import com.jalrovik.icab.shared.data.api.CouponsApi
import com.jalrovik.icab.shared.data.api.CoursesApi
import com.jalrovik.icab.shared.data.api.GeocodeApi
import com.jalrovik.icab.shared.data.api.InstallApi
import com.jalrovik.icab.shared.data.api.MessagesApi
import com.jalrovik.icab.shared.data.api.RoutingApi
import com.jalrovik.icab.shared.data.api.ServicesApi
import com.jalrovik.icab.shared.data.api.VehiculesApi
import com.jalrovik.icab.shared.data.api.createApiHttpClient
import com.jalrovik.icab.shared.data.api.createExternalHttpClient
import com.jalrovik.icab.shared.data.realtime.ClientRealtime
import com.jalrovik.icab.shared.data.realtime.SseClient
import com.jalrovik.icab.shared.data.storage.SessionManager
import com.jalrovik.icab.shared.domain.repository.AuthRepository
import com.jalrovik.icab.shared.domain.repository.ClientRepository
import com.jalrovik.icab.shared.domain.repository.CouponRepository
import com.jalrovik.icab.shared.domain.repository.CourseRepository
import com.jalrovik.icab.shared.domain.repository.GeocodeRepository
import com.jalrovik.icab.shared.domain.repository.InstallRepository
import com.jalrovik.icab.shared.domain.repository.MessageRepository
import com.jalrovik.icab.shared.domain.repository.OtaRepository
import com.jalrovik.icab.shared.domain.repository.RoutingRepository
import com.jalrovik.icab.shared.domain.repository.ServiceRepository
import com.jalrovik.icab.shared.domain.repository.VehiculeRepository

import io.ktor.client.HttpClient

import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Call this once at app start, because startKoin throws if a Koin context is already running.
 * appDeclaration runs before the modules are registered, so the caller's options apply first.
 */
fun initKoin(buildInfo: BuildInfo, appDeclaration: KoinApplication.() -> Unit = {}) {
    startKoin {
        appDeclaration()
        modules(
            module { single { buildInfo } },
            platformModule,
            sharedModule,
            viewModelModule,
        )
    }
}

val sharedModule: Module = module {

    single { SessionManager(get()) }

    // The API client reads the current session token on each request
    single<HttpClient> {
        // Passing a lambda instead of a token value is what lets a new token in SessionManager
        // take effect without rebuilding the client. The platform value comes from the BuildInfo
        // given to initKoin.
        createApiHttpClient({ get<SessionManager>().currentToken() }, get<BuildInfo>().platform)
    }
    single { ApiClient(get()) }
    // The qualifier keeps this client from clashing with the unqualified HttpClient. Plain get()
    // calls resolve the API client, and this one is reached only with named("externalHttpClient").
    single(qualifier = named("externalHttpClient")) { createExternalHttpClient() }

    single { AuthApi(get()) }
    single { ClientApi(get()) }
    single { CoursesApi(get()) }
    single { ServicesApi(get()) }
    single { VehiculesApi(get()) }
    single { GeocodeApi(get()) }
    single { CouponsApi(get()) }
    single { MessagesApi(get()) }
    single { InstallApi(get()) }
    single { RoutingApi(get()) }
    single { AppVersionApi(get()) }

    single { SseClient(get()) }
    single { ClientRealtime(get(), get(), get()) }

    // Koin fills each constructor parameter by its type from the singletons above, so two
    // parameters of the same type would need qualifiers.
    single { AuthRepository(get(), get()) }
    single { ClientRepository(get(), get()) }
    single { CourseRepository(get()) }
    single { ServiceRepository(get()) }
    single { VehiculeRepository(get()) }
    single { GeocodeRepository(get()) }
    single { CouponRepository(get()) }
    single { MessageRepository(get()) }
    single { InstallRepository(get(), get()) }
    single { RoutingRepository(get()) }
    single { OtaRepository(get(), get()) }
}
