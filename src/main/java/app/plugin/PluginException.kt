package app.plugin

import java.io.IOException

/**
 * Image compression's failure with a message for the user; an IOException, so errorMessage shows
 * its message.
 */
class PluginException(message: String) : IOException(message)
