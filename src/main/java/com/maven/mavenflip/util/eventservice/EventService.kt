package com.maven.mavenflip.util.eventservice

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/** App-wide event bus: screens post events and subscribe to publisher. */
object EventService {
    private val subject = PublishSubject.create<Any>()
    val publisher: Observable<Any> = subject

    fun post(event: Any) = subject.onNext(event)
}
