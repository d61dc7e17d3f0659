/*
 * Dagger component that combines AppModule and DbModule; its inject methods fill the injected
 * fields of a BaseActivity or a HomeViewModel.
 */
package com.pelmedex.qrscanner.model.dagger

import com.pelmedex.qrscanner.view.activity.BaseActivity
import com.pelmedex.qrscanner.viewmodel.HomeViewModel
import dagger.Component
import javax.inject.Singleton

@Component(modules = [AppModule::class, DbModule::class])
@Singleton
interface ApiComponent {

    fun inject(activity: BaseActivity)

    fun inject(viewModel: HomeViewModel)

}
