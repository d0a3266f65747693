/*
 * Single-method callback asking the implementer to refresh.
 */
package com.pelvelin.bird.feature.webview

interface IRefresh {
    fun onRefresh()
}
