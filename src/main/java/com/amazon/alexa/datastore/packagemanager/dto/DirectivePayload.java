/*
 * Contract for payloads to report which PackageManagerDirective they carry.
 */
package com.amazon.alexa.datastore.packagemanager.dto;

public interface DirectivePayload {
    PackageManagerDirective getDirectiveType();
}
