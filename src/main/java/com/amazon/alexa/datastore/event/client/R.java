package com.amazon.alexa.datastore.event.client;

public final class R {
    private R() {}
}
