package com.jalrovik.icab.test

import icab.stub.backend.IcabBackend
import icab.stub.keystore.FakeAndroidKeyStore
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import java.util.concurrent.atomic.AtomicInteger

/**
 * Robolectric as this app's host: before any Application is created it installs the keystore
 * stand-in, starts one backend replacement for the whole run and points the base-URL setting at it.
 * The stand-ins and this package are shared with the sandboxes, so a test reaches the same backend.
 */
class IcabTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        backend
    }

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("icab.stub.")
            .doNotAcquirePackage("com.jalrovik.icab.test.")
            .build()

    companion object {
        val backend: IcabBackend by lazy {
            FakeAndroidKeyStore.install()
            IcabBackend().start().also { System.setProperty("icab.api.baseUrl", it.baseUrl) }
        }

        private val phones = AtomicInteger(90_000_000)

        /** A phone number no other test uses, in the app's compact form. */
        fun newPhone(): String = "+227" + phones.incrementAndGet()
    }
}
