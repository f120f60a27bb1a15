/*
 * Measures TCP round-trip times against an echo server for a fixed duration, with a gateway ping
 * running alongside. run() connects, starts a ReceiverThread, then the PingProcess and a
 * SenderThread, and waits for the sender to finish. The sender writes numbered fixed-size packets
 * every sleepMs and stamps a Sample in the shared samples array, indexed by sequence number. The
 * receiver reads the echoed packets, matches each one to its Sample and fills in the receive time.
 * When a write fails, the sender reconnects and starts a fresh receiver bound to the new socket.
 */
package com.bradania.android.sdk.speedtest;

import android.content.Context;
import android.os.Bundle;

import com.bradania.android.sdk.speedtest.model.Sample;
import com.bradania.android.sdk.utils.Analytics;
import com.bradania.android.sdk.utils.SdkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.TreeMap;

public class TcpSpeedTest extends Thread implements SpeedTestContract.SpeedTestSource {
    private String host;
    private SpeedTestContract.ResultListener listener;
    private int port;
    private Socket socket;
    private int testDuration;
    /**
     * Payload bytes that follow the 8-byte header, so each packet is payloadLength + headerSize
     * bytes: 55 with the default of 47.
     */
    private short payloadLength;
    private int sleepMs;
    private String city;
    /**
     * Indexed by sequence number. The sender fills a slot before writing and the receiver
     * completes it. Slot 0 stays null because numbering starts at 1.
     */
    private Sample[] samples;
    /**
     * Cleared on the run() thread and polled by receiver threads.
     */
    private volatile boolean running = true;
    private final int headerSize = 8;
    private int timeoutMs = 10 * 1000;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Null leaves the socket's default Nagle setting untouched. It is set only when the Bundle
     * contains the key.
     */
    private Boolean tcpNoDelay = null;
    private int errorCount = 0;
    private int outOfOrderCount = 0;
    private int reconnectCount = 0;
    private int dropCount = 0;
    private long startTime;
    private long endTime;
    private PingProcess pinger;

    /**
     * With a null Bundle, every setting keeps its default, and host, samples and pinger stay null.
     */
    public TcpSpeedTest(Context context, Bundle params, SpeedTestContract.ResultListener listener) {
        this.listener = listener;
        if (params == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        host = params.getString("host", "us-east-1.echo-server.example");
        port = params.getInt("port", 9999);
        testDuration = params.getInt("testDuration", 120);
        sleepMs = params.getInt("sleep", 200);
        payloadLength = params.getShort("payloadLength", (short) 47);
        if (params.containsKey("tcpNoDelay")) {
            tcpNoDelay = params.getBoolean("tcpNoDelay", true);
        }
        city = params.getString("city", "");
        // One slot per send interval plus 100 spare: 120 s at 200 ms gives 120000 / 200 + 100 =
        // 700.
        int samplesCount = testDuration * 1000 / sleepMs + 100;
        samples = new Sample[samplesCount];
        // Writes into the caller's Bundle so the ping lasts the test plus one socket timeout. The
        // defaults give 120 + 10 = 130 pings and a 130000 ms deadline.
        params.putInt("pingCount", testDuration + timeoutMs / 1000);
        params.putInt("pingDeadline", testDuration * 1000 + timeoutMs);
        pinger = new PingProcess(appContext, params);
        Analytics.initTracker(appContext.getApplicationContext());
        Analytics.sendEvent("TCP_started", getCity() + "|" + getHostName());
    }

    @Override
    public String getType() {
        return "TCP";
    }

    @Override
    public String getCity() {
        return city;
    }

    @Override
    public void run() {
        try {
            startTime = System.currentTimeMillis();
            socket = new Socket();
            // Linger 0 makes close() reset the connection. The read timeout also bounds each
            // blocking read in a receiver.
            socket.setSoLinger(true, 0);
            socket.setSoTimeout(timeoutMs);
            if (tcpNoDelay != null) {
                socket.setTcpNoDelay(tcpNoDelay);
            }
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            Thread receiver = new ReceiverThread();
            receiver.start();
            // Waits for the receiver to be started before the pinger and sender start.
            while (receiver.getState() == Thread.State.NEW) {
                SdkUtils.sleep(100);
            }
            pinger.start();
            Thread sender = new SenderThread();
            sender.start();
            // Blocks until the sender, including its final wait of timeoutMs, is done. Only then
            // are the pinger and the receivers told to stop.
            sender.join();
            pinger.stopPing();
            running = false;
            endTime = System.currentTimeMillis();
        } catch (Exception e) {
            // Error connecting to socket server
        } finally {
            // Runs on success and on failure. The current socket is closed, which ends a receiver
            // still reading it, and the listener is always given onFinished(false).
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                // ignore
            }
            if (pinger != null) {
                pinger.stopPing();
            }
            if (listener != null) {
                listener.onFinished(false);
            }
        }
    }

    @Override
    public String getHostName() {
        return host;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    @Override
    public Integer getDuration() {
        return testDuration;
    }

    @Override
    public Integer getTimeout() {
        return timeoutMs;
    }

    @Override
    public Integer getPayloadSize() {
        return (int) payloadLength;
    }

    @Override
    public Integer getSleep() {
        return sleepMs;
    }

    @Override
    public Integer getErrors() {
        return errorCount;
    }

    @Override
    public Integer getReconnects() {
        return reconnectCount;
    }

    /**
     * Always 0 here.
     */
    @Override
    public Integer getUnknownCount() {
        return 0;
    }

    @Override
    public Integer getDropCount() {
        return dropCount;
    }

    @Override
    public Sample[] getSamples() {
        return samples;
    }

    @Override
    public Integer getOutOfOrderCount() {
        return outOfOrderCount;
    }

    /**
     * Returns whatever the pinger holds at call time, which is null before the ping run creates
     * its map.
     */
    @Override
    public TreeMap<Integer, String> getResults() {
        return pinger.getResults();
    }

    /**
     * Sends until testDuration seconds pass or the samples array is full, reconnecting whenever a
     * write fails.
     */
    public class SenderThread extends Thread {
        @Override
        public void run() {
            short payloadLen = payloadLength;
            try {
                // header: sequence number (4 bytes), marker (2 bytes), payload length (2 bytes)
                ByteBuffer byteBuffer = ByteBuffer.allocate(payloadLen + headerSize);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                // The marker and length are written once. Each iteration rewrites only the first
                // four bytes, so every packet reuses this one buffer.
                byte[] marker = new byte[]{0x4E, 0x51};
                ((Buffer) byteBuffer).position(4);
                byteBuffer.put(marker);
                ((Buffer) byteBuffer).position(6);
                byteBuffer.putShort(payloadLength);
                outputStream = socket.getOutputStream();
                // testDuration is in seconds, so 120 gives a deadline 120000 ms away.
                final long deadline = System.currentTimeMillis() + testDuration * 1000;
                int index = 0;
                while (System.currentTimeMillis() < deadline) {
                    index++;
                    try {
                        // index starts at 1, so with 700 slots at most 699 packets are sent.
                        if (index >= samples.length) {
                            break;
                        }
                        ((Buffer) byteBuffer).position(0);
                        byteBuffer.putInt(index);
                        Sample sample = new Sample();
                        // The Sample is stored before the write, so a packet whose write fails
                        // keeps a Sample with no receive time.
                        sample.sentMillis = System.currentTimeMillis();
                        sample.sentNanos = System.nanoTime();
                        samples[index] = sample;
                        outputStream.write(byteBuffer.array());
                    } catch (Exception e) {
                        // Each attempt adds one to reconnectCount, so several failed attempts in a
                        // row add several. The loop retries until a socket connects or the test
                        // deadline passes.
                        do {
                            reconnectCount++;
                            try {
                                if (socket != null) {
                                    socket.close();
                                }
                            } catch (IOException ignore) {
                            }
                            socket = null;
                            try {
                                socket = new Socket();
                                if (tcpNoDelay != null) {
                                    socket.setTcpNoDelay(tcpNoDelay);
                                }
                                socket.setSoLinger(true, 0);
                                socket.setSoTimeout(timeoutMs);
                                socket.connect(new InetSocketAddress(host, port), timeoutMs);
                                outputStream = socket.getOutputStream();
                                inputStream = socket.getInputStream();
                                // The new receiver captures the new socket. The receiver on the
                                // closed socket ends when its next read fails.
                                Thread receiver = new ReceiverThread();
                                receiver.start();
                                while (receiver.getState() == Thread.State.NEW) {
                                    SdkUtils.sleep(100);
                                }
                            } catch (UnknownHostException unknownHostException) {
                                // Unknown host
                                SdkUtils.sleep(timeoutMs);
                                socket = null;
                            } catch (Exception ex) {
                                socket = null;
                            }
                        } while (socket == null && System.currentTimeMillis() < deadline);
                    }
                    SdkUtils.sleep(sleepMs);
                }
                // Gives echoes of the last packets up to one socket timeout to arrive before run()
                // clears running and closes the socket.
                SdkUtils.sleep(timeoutMs);
            } catch (Exception ex) {
                // ignore
            }
        }
    }

    /**
     * Reads echoed packets from one socket until running is cleared, the stream ends, or a read
     * fails or times out.
     */
    public class ReceiverThread extends Thread {
        // The connection the field holds when this receiver is created; a receiver created after
        // reconnect gets the new one, and an old one never reads or closes it.
        private final Socket receiverSocket = socket;

        @Override
        public void run() {
            try {
                InputStream inputStream = receiverSocket.getInputStream();
                // The header and payload are read into the same 1024-byte buffer. A payload longer
                // than that throws, which ends this receiver through the catch below.
                byte[] buffer = new byte[1024];
                int read = 0;
                int iter = 0;
                int maxSample = 0;
                while (running) {
                    iter = 0;
                    // read may return fewer bytes than requested, so this loops until all 8 header
                    // bytes are in. A return of -1 means the peer closed, and the receiver ends.
                    while (iter < headerSize) {
                        int toRead = headerSize - iter;
                        read = inputStream.read(buffer, iter, toRead);
                        if (read == -1) {
                            return;
                        }
                        iter += read;
                    }
                    // Decodes the header with the same little-endian layout that the sender
                    // writes.
                    ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    int seq = byteBuffer.getInt();
                    short marker = byteBuffer.getShort();
                    short payloadSize = byteBuffer.getShort();
                    iter = 0;
                    // The payload is read to offset 0, overwriting the header, which has already
                    // been decoded. Only the payload's size is used.
                    while (iter < payloadSize) {
                        int leftToRead = payloadSize - iter;
                        read = inputStream.read(buffer, iter, leftToRead);
                        if (read == -1) {
                            return;
                        }
                        iter += read;
                    }
                    long received = System.nanoTime();
                    // A packet counts only if its marker matches and its sequence number fits the
                    // array. A slot with no Sample, such as slot 0 or one never sent, counts as an
                    // error.
                    if (marker == 16718 && seq < samples.length) {
                        Sample sample = samples[seq];
                        if (sample != null) {
                            sample.size = payloadSize;
                            sample.receivedNanos = received;
                            samples[seq] = sample;
                            // maxSample belongs to this receiver, so tracking starts over after a
                            // reconnect. For example, seq 5 followed by seq 4 counts one
                            // out-of-order packet and leaves maxSample at 5.
                            if (maxSample > seq) {
                                ++outOfOrderCount;
                            } else {
                                maxSample = seq;
                            }
                        } else {
                            errorCount++;
                        }
                    } else {
                        errorCount++;
                    }
                }
            } catch (Exception e) {
                // Error reading socket data
                try {
                    // A socket timeout, meaning no data for timeoutMs, also lands here and closes
                    // this receiver's socket.
                    if (receiverSocket != null) {
                        receiverSocket.close();
                    }
                } catch (Exception ex) {
                    // ignore
                }
            }
        }
    }
}
