/*
 * Dagger generates this component. Its builder needs the Flow instance through application()
 * before build().
 */
package com.app.flowlauncher.dagger

import com.app.flowlauncher.Flow
import dagger.BindsInstance
import dagger.Component
import dagger.android.AndroidInjectionModule
import dagger.android.AndroidInjector

@Component(modules = [AndroidInjectionModule::class])
interface ApplicationComponent : AndroidInjector<Flow> {

    @Component.Builder
    interface Builder {
        @BindsInstance
        fun application(application: Flow): Builder

        fun build(): ApplicationComponent
    }
}
