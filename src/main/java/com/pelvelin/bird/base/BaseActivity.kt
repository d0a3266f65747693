/*
 * Template for screens: onCreate sets the layout from getLayoutId before calling initView, so
 * initView can look up its views.
 */
package com.pelvelin.bird.base

import android.app.Activity
import android.os.Bundle

abstract class BaseActivity : Activity() {

    abstract fun getLayoutId(): Int

    abstract fun initView()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        initView()
    }
}
