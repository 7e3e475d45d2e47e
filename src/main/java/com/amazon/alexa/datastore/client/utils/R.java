package com.amazon.alexa.datastore.client.utils;

public final class R {

    private R() {
    }
}
