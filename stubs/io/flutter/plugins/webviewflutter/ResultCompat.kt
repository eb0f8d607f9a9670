// Stand-in for webview_flutter_android's io.flutter.plugins.webviewflutter.ResultCompat: a kotlin.Result
// that Java code can read (failure flag, value, exception).
package io.flutter.plugins.webviewflutter

class ResultCompat<T>(val result: Result<T>) {
    private val value: T? = result.getOrNull()
    private val exception = result.exceptionOrNull()
    /**
     * No isSuccess here, unlike Flutter's ResultCompat.
     */
    val isFailure = result.isFailure

    fun getOrNull(): T? = value

    fun exceptionOrNull(): Throwable? = exception
}
