/*
 * Runs the system ping command as a child process and parses its text output into a PingResult.
 * runPing builds the command, waits up to the deadline for the process to exit, then scans each
 * line for reply times, the packet summary and the min/avg/max/mdev line. ping returns the whole
 * result; pingMinRtt returns only the minimum.
 */
package com.bradania.android.sdk.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingRunner {

    public static class PingResult {

        /**
         * A value of -1 marks a field that was not found in the output.
         */
        public float min = -1;
        public float avg = -1;
        public float max = -1;
        public float mdev = -1;
        public int packetsTransmitted = -1;
        public int packetsReceived = -1;
        public List<Float> rttSamples = new ArrayList<>();

        /**
         * Integer division rounds the loss up: 3 sent and 2 received gives 100 - 200/3 = 100 - 66
         * = 34. Returns -1 when either count is missing or none were sent, which also avoids
         * dividing by zero.
         */
        public int getPacketLoss() {
            if(packetsReceived == -1 || packetsTransmitted == -1 || packetsTransmitted == 0) return -1;
            return (100 - (100 * packetsReceived / packetsTransmitted));
        }

        @Override
        public String toString() {
            return "PingResult{" +
                    "min=" + min +
                    ", avg=" + avg +
                    ", max=" + max +
                    ", mdev=" + mdev +
                    ", packetLoss=" + getPacketLoss() + "%" +
                    ", packetsTransmitted=" + packetsTransmitted +
                    ", packetsReceived=" + packetsReceived +
                    ", array=" + Arrays.toString(rttSamples.toArray()) +
                    '}';
        }

    }

    /**
     * Casts the float minimum down to whole milliseconds, so 12.7 becomes 12; a missing value
     * stays -1.
     */
    public static int pingMinRtt(String host, int pingCount, int timeout, double interval) {

        return (int) runPing(host, pingCount, timeout, interval).min;

    }

    public static PingResult ping(String host, int pingCount, int timeout, double interval) {
        return runPing(host, pingCount, timeout, interval);
    }

    private static PingResult runPing(String host, int pingCount, int timeout, double interval) {

        Process pingProcess = null;

        try {

            // Passes the packet count, the gap between packets in seconds and an overall deadline
            // in seconds; Runtime.exec splits this string on whitespace into arguments.
            String command = "ping -c " + pingCount + " -i " + interval + " -w " + timeout + " " + host;
            pingProcess = Runtime.getRuntime().exec(command);

            // Wait until the process exits or the timeout passes
            long startTime = System.currentTimeMillis();
            // exitValue throws while the process is still running, so this loop polls every 10 ms
            // until the process exits or timeout seconds have passed.
            while(System.currentTimeMillis() < startTime + 1000 * timeout) {
                try {
                    pingProcess.exitValue();
                    break;
                } catch (Throwable e) {
                    SdkUtils.sleep(10);
                }
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(pingProcess.getInputStream()));

            String str;
            Pattern pattern = Pattern.compile("([0-9\\.]+)\\/([0-9\\.]+)\\/([0-9\\.]+)\\/([0-9\\.]+)");
            PingResult pingResult = new PingResult();

            while ((str = reader.readLine()) != null) {

                try {
                    // Takes the text between "time=" and the next "ms", so a reply ending
                    // "time=12.3 ms" adds 12.3; a line with no "ms" makes substring throw, and
                    // that line is skipped.
                    if(str.contains("time=")) {
                        int position = str.indexOf("time=");
                        int position2 = str.indexOf("ms", position);
                        String rttString = str.substring(position + "time=".length(), position2).trim();
                        pingResult.rttSamples.add(Float.valueOf(rttString));
                    }
                } catch (Exception ignore) {}

                try {
                    // A summary such as "10 packets transmitted, 9 received" gives 10 here and 9
                    // in the next block; separate try blocks let one parse fail without losing the
                    // other.
                    if(str.contains("packets transmitted") && str.contains("received")) {
                        String txString = str.substring(0, str.indexOf("packets transmitted")).trim();
                        pingResult.packetsTransmitted = Integer.parseInt(txString);
                    }
                } catch (Exception ignore) {}

                try {
                    if(str.contains("packets transmitted") && str.contains("received")) {
                        int position = str.indexOf("packets transmitted,");
                        int position2 = str.indexOf("received", position);
                        String rxString = str.substring(position + "packets transmitted,".length(), position2).trim();
                        pingResult.packetsReceived = Integer.parseInt(rxString);
                    }
                } catch (Exception ignore) {}

                // The pattern needs four numbers split by slashes, so "rtt min/avg/max/mdev =
                // 11.2/12.5/14.1/0.9 ms" fills all four fields; a number that Float rejects throws
                // to the outer catch, and the caller gets an all -1 result.
                if(str.contains("min/avg/max/mdev")) {
                    Matcher matcher = pattern.matcher(str);
                    if(matcher.find()) {
                        if(matcher.group(1) != null) pingResult.min = Float.parseFloat(matcher.group(1));
                        if(matcher.group(2) != null) pingResult.avg = Float.parseFloat(matcher.group(2));
                        if(matcher.group(3) != null) pingResult.max = Float.parseFloat(matcher.group(3));
                        if(matcher.group(4) != null) pingResult.mdev = Float.parseFloat(matcher.group(4));
                    }
                }

            }

            reader.close();
            return pingResult;

        } catch (Exception ignore) {

        } finally {
            // Also closes the process's streams.
            if (pingProcess != null) pingProcess.destroy();
        }

        // Reached only after an exception, so every field keeps its -1 default and the sample list
        // is empty.
        return new PingResult();
    }

}
