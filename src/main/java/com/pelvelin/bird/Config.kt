package com.pelvelin.bird

import java.io.File

object Config {
    /**
     * The server's base URL: the one setting that the auth module's Config reads too.
     */
    val BASE_URL: String get() = com.evnerel.auth.base.Config.getUrl()

    val APP_HOME_PAGE: String get() = BASE_URL + "app/home"

    /**
     * Computed on each read and needs App.instance, so it cannot be used before App.onCreate.
     */
    val APK_PATH: String get() = File(App.getInstance().cacheDir, "update.apk").path
}
