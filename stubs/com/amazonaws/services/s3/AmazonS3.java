// Stand-in for the AWS Android SDK (not served): the S3 client interface the app and TransferUtility use.
package com.amazonaws.services.s3;

import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.model.CannedAccessControlList;

import java.io.File;
import java.io.IOException;
import java.util.function.LongConsumer;

/**
 * The SDK's putObject has no form that takes a progress callback.
 */
public interface AmazonS3 {
    void setRegion(Region region);

    /** Stores the file as bucketName/key, telling progress the bytes sent so far. */
    void putObject(String bucketName, String key, File file, CannedAccessControlList acl, LongConsumer progress) throws IOException;
}
