package com.amazon.alexa.datastore.client;

/**
 * PutMetadata class is the wrapper for attributes that are associated with the PUT request
 *
 */
public class PutMetadata {

    private final String mAccessPolicyId;

    /**
     * The policy id is copied when the object is built, so changing the builder later does not
     * affect an instance already built.
     */
    public PutMetadata(final Builder builder) {
        this.mAccessPolicyId = builder.accessPolicyId;
    }

    public String getAccessPolicyId() {
        return mAccessPolicyId;
    }

    /**
     * Builder for PutMetadata.
     */
    public static class Builder {

        /**
         * Stays null unless it is set, and a null id is passed through to the built metadata
         * unchanged.
         */
        private String accessPolicyId;
        /**
         * @param accessPolicyId AccessPolicyId to be set in builder
         * @return Builder
         */
        public Builder withAccessPolicyId(final String accessPolicyId) {
            this.accessPolicyId = accessPolicyId;
            return this;
        }

        /**
         * @return PutMetadata
         */
        public PutMetadata build() {
            return new PutMetadata(this);
        }
    }
}
