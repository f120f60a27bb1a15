// Stand-in for the AWS Android SDK (not served): the states of one transfer.
package com.amazonaws.mobileconnectors.s3.transferutility;

/**
 * Only four of the SDK's transfer states exist here.
 */
public enum TransferState {
    WAITING,
    IN_PROGRESS,
    COMPLETED,
    FAILED
}
