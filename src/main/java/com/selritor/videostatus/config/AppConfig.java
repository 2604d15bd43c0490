package com.selritor.videostatus.config;

/**
 * Fixed settings of the app.
 */
public class AppConfig
{
    /** How many videos a page of the video API's list holds. */
    public static final int pageSize = 10;

    public static class ApiUrls
    {
        /**
         * The video API's list address, to which a category id is appended. Its host is the
         * "videostatus.api" setting (a system property), this machine's port 8080 by default.
         */
        public static String getVideoListUrl()
        {
            return System.getProperty("videostatus.api", "http://localhost:8080") + "/videos/";
        }
    }
}
