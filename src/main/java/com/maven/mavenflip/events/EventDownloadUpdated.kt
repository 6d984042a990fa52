package com.maven.mavenflip.events

/** Progress of the running download of edition [ed], in percent; 100 when the issue is stored. */
class EventDownloadUpdated(val percent: Int, val ed: String)
