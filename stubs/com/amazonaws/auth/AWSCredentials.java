// Stand-in for the AWS Android SDK (not served): the credentials an S3 client signs with.
package com.amazonaws.auth;

public interface AWSCredentials {
    String getAWSAccessKeyId();

    String getAWSSecretKey();
}
