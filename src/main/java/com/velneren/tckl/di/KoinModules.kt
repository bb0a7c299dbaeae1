/*
 * Declares the Koin modules that build the database, its DAO, the repository, Firebase singletons,
 * shared preferences and UI objects. Each get() resolves a type from another module, so these
 * modules have to be loaded together for the graph to resolve.
 */
package com.velneren.tckl.di

import android.content.Context
import android.content.SharedPreferences
import com.velneren.tckl.data.TickleDatabase
import com.velneren.tckl.data.TickleRepository
import com.velneren.tckl.ui.TickleHistoryAdapter
import com.velneren.tckl.ui.TickleListAdapter
import com.velneren.tckl.ui.TickleViewModel
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

private const val APPLICATION_PREFERENCES_FILENAME = "com.velneren.tckl.application_preferences"

val dbModule = module {
    single { TickleDatabase.getInstance(get()) }
    // As a factory, each injection calls tickleDao() again on the single shared database.
    factory { get<TickleDatabase>().tickleDao() }
}

val repositoryModule = module {
    // override = true lets this definition replace an earlier one for the same type instead of
    // failing at startup.
    single(override = true) { TickleRepository(get()) }
}

val remoteConfigModule = module {
    single { FirebaseRemoteConfig.getInstance() }
}

val firebaseAnalyticsModule = module {
    single { FirebaseAnalytics.getInstance(androidContext()) }
}

val preferencesModule = module {
    single { provideSettingsPreferences(androidContext()) }
}

val uiModule = module {
    // The viewModel definition ties the instance to the Android ViewModel lifecycle rather than
    // creating one per injection.
    viewModel { TickleViewModel(get(), androidContext(), get()) }
    factory { TickleListAdapter() }
    factory { TickleHistoryAdapter(get()) }
}

/**
 * MODE_PRIVATE limits the preferences file to this app's process user.
 */
fun provideSettingsPreferences(androidContext: Context): SharedPreferences {
    return androidContext.getSharedPreferences(
        APPLICATION_PREFERENCES_FILENAME,
        Context.MODE_PRIVATE
    )
}
