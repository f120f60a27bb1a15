// Stand-in for the AWS Android SDK (not served): an S3 client that PUTs objects to the S3 stand-in at the s3.endpoint setting.
package com.amazonaws.services.s3;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.model.CannedAccessControlList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.LongConsumer;

public class AmazonS3Client implements AmazonS3 {
    /** The S3 endpoint setting; the S3 stand-in (standin.S3Server) listens there. */
    public static final String ENDPOINT_PROPERTY = "s3.endpoint";
    public static final String DEFAULT_ENDPOINT = "http://127.0.0.1:8093";

    private final AWSCredentials credentials;
    private Region region;

    public AmazonS3Client(AWSCredentials credentials) {
        this.credentials = credentials;
    }

    @Override
    public void setRegion(Region region) {
        this.region = region;
    }

    @Override
    public void putObject(String bucketName, String key, File file, CannedAccessControlList acl, LongConsumer progress) throws IOException {
        URL url = new URL(System.getProperty(ENDPOINT_PROPERTY, DEFAULT_ENDPOINT) + "/" + bucketName + "/" + key);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(file.length());
            // Sends only the access key with no signature, whereas the SDK signs each request with
            // the secret key.
            connection.setRequestProperty("Authorization", "AWS " + credentials.getAWSAccessKeyId());
            if (region != null) {
                // The region becomes a header here, whereas the SDK's setRegion switches the
                // client to that region's endpoint.
                connection.setRequestProperty("x-amz-bucket-region", region.getName());
            }
            if (acl != null) {
                connection.setRequestProperty("x-amz-acl", acl.toString());
            }
            long sent = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    sent += n;
                    progress.accept(sent);
                }
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("S3 PUT " + url + " answered " + code);
            }
        } finally {
            connection.disconnect();
        }
    }
}
