// Stand-in for the metrics client library's NonAnonymousCustomerIdProvider (not served by any registry).
package com.amazon.minerva.client.common.compliance;

/** Hands the metrics client the customer id for non-anonymous metrics. */
public interface NonAnonymousCustomerIdProvider {
    String getNonAnonymousCustomerId() throws Exception;
}
