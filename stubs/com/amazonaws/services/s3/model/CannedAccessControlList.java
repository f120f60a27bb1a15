// Stand-in for the AWS Android SDK (not served): the canned ACLs an upload can set (x-amz-acl).
package com.amazonaws.services.s3.model;

/**
 * Only two of the SDK's canned ACLs exist here.
 */
public enum CannedAccessControlList {
    Private("private"),
    PublicRead("public-read");

    private final String headerValue;

    CannedAccessControlList(String headerValue) {
        this.headerValue = headerValue;
    }

    @Override
    public String toString() {
        return headerValue;
    }
}
