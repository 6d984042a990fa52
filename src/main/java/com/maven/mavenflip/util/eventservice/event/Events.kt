package com.maven.mavenflip.util.eventservice.event

/** Asks the subject list to show the article at position jumpTo. */
class EventForceListSubject(val jumpTo: Int)

/** Asks the reader to move to the page at position index. */
class EventSubjectToEdition(val index: Int)
