/*
 * Replaces Branch's network layer so that its GET and POST calls go to a local HTTP server on port
 * 8080 under /branch/, instead of Branch's https hosts. Both overrides rewrite the URL with local
 * and pass it to send. send posts the JSON payload when there is one and wraps the status code and
 * body in a BranchResponse.
 */
package com.quaridor.ccmd.links;

import io.branch.referral.BranchError;
import io.branch.referral.network.BranchRemoteInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Test host: Branch's network layer sends its requests to the backend stand-in's link service
 * (BranchRoutes, under /branch/) instead of Branch's servers, which this machine can't reach and
 * whose https base Branch insists on.
 */
public final class BranchNetwork extends BranchRemoteInterface {
    private static String local(String url) {
        return url.replaceFirst("^https://[^/]+/", "http://127.0.0.1:8080/branch/");
    }

    @Override
    public BranchResponse doRestfulGet(String url) throws BranchRemoteException {
        return send(local(url), null);
    }

    @Override
    public BranchResponse doRestfulPost(String url, JSONObject payload) throws BranchRemoteException {
        return send(local(url), payload);
    }

    private static BranchResponse send(String url, JSONObject payload) throws BranchRemoteException {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // A null payload leaves HttpURLConnection's default GET; a payload switches to POST
            // with a UTF-8 JSON body.
            if (payload != null) {
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            // getInputStream throws for status codes of 400 and above, so those are read from the
            // error stream. The body is returned either way, and Branch sees the server's answer.
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new BranchResponse(new String(in.readAllBytes(), StandardCharsets.UTF_8), code);
            }
        } catch (IOException e) {
            // Any I/O failure, a refused connection included, is reported to Branch as no
            // connectivity.
            throw new BranchRemoteException(BranchError.ERR_BRANCH_NO_CONNECTIVITY);
        }
    }
}
