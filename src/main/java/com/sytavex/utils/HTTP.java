package com.sytavex.utils;

import com.sytavex.services.AuthService;

import org.apache.http.HttpRequest;

public class HTTP {

    // headers every Workhub API request carries: the bearer token and a JSON body
    public static void addDefaultHeaders(HttpRequest request) {
        request.setHeader("Authorization", "Bearer " + AuthService.getInstance().getAccessToken());
        request.setHeader("Content-Type", "application/json");
    }
}
