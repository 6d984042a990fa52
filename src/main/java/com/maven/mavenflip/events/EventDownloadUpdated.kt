package com.maven.mavenflip.events

/** Progress of the running download, in percent; 100 when the issue is stored. */
class EventDownloadUpdated(val percent: Int)
