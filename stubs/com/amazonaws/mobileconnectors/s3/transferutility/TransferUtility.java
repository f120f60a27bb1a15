// Stand-in for the AWS Android SDK (not served): uploads a file on a background thread through the S3 client, reporting to its TransferObserver.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;
import android.os.Handler;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.CannedAccessControlList;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferUtility {
    private static final AtomicInteger nextId = new AtomicInteger();

    private final AmazonS3 s3;
    private final Context context;
    private final String defaultBucket;

    private TransferUtility(AmazonS3 s3, Context context, String defaultBucket) {
        this.s3 = s3;
        this.context = context;
        this.defaultBucket = defaultBucket;
    }

    public static Builder builder() {
        return new Builder();
    }

    public TransferObserver upload(String bucket, String key, File file) {
        return upload(bucket, key, file, null);
    }

    public TransferObserver upload(String bucket, String key, File file, CannedAccessControlList acl) {
        String bucketName = bucket != null ? bucket : defaultBucket;
        TransferObserver observer = new TransferObserver(nextId.incrementAndGet(), key, file.length(),
                new Handler(context.getMainLooper()));
        observer.changeState(TransferState.WAITING);
        // Each upload runs on its own new thread with no database record or service, unlike the
        // SDK's persisted transfers.
        new Thread(() -> {
            observer.changeState(TransferState.IN_PROGRESS);
            try {
                s3.putObject(bucketName, key, file, acl, observer::progress);
                observer.changeState(TransferState.COMPLETED);
            } catch (Exception e) {
                observer.fail(e);
            }
        }, "transfer-" + key).start();
        return observer;
    }

    public static class Builder {
        private AmazonS3 s3;
        private Context context;
        private String defaultBucket;

        public Builder s3Client(AmazonS3 s3) {
            this.s3 = s3;
            return this;
        }

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder defaultBucket(String defaultBucket) {
            this.defaultBucket = defaultBucket;
            return this;
        }

        /**
         * Builds even without a client or context, where the SDK's build throws
         * IllegalArgumentException.
         */
        public TransferUtility build() {
            return new TransferUtility(s3, context, defaultBucket);
        }
    }
}
