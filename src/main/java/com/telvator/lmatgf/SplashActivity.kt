/*
 * Posts the hand-off to the main looper rather than running it in onCreate, so it starts only
 * after onCreate has returned.
 */
package com.telvator.lmatgf

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.tasks.TaskRunner

/**
 * The launcher screen: once created it hands off to MainActivity with its launch extras and
 * finishes (TaskRunner kind 1).
 */
class SplashActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Handler(Looper.getMainLooper()).post(TaskRunner(this, 1))
    }
}
