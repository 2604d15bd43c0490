/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest, which no registry here serves: it only
 * carries the test devices that its Builder was given. No ad service is reached.
 */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest
{
    private final List<String> testDevices;

    private AdRequest(List<String> testDevices)
    {
        this.testDevices = testDevices;
    }

    public List<String> getTestDevices()
    {
        return testDevices;
    }

    public static class Builder
    {
        private final List<String> testDevices = new ArrayList<>();

        public Builder addTestDevice(String deviceId)
        {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build()
        {
            return new AdRequest(new ArrayList<>(testDevices));
        }
    }
}
