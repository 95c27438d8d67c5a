/*
 * Registers one shared SecureStorage built from the Context that Koin resolves elsewhere.
 */
package com.jalrovik.icab.shared.di

import android.content.Context
import com.jalrovik.icab.shared.data.storage.SecureStorage
import org.koin.core.module.Module
import org.koin.dsl.module

val platformModule: Module = module {
    single { SecureStorage(get<Context>()) }
}
