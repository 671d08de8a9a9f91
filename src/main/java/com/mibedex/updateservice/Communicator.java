/*
 * Performs one-shot HTTP requests with Apache HttpClient for the update flow. It can POST a JSON
 * body and return the response text, GET a URL and report a temporary-redirect target without
 * following it, or GET a URL and stream the body into a file. Each method builds its own
 * DefaultHttpClient with an "android" user agent. Every caught failure is logged and turned into a
 * null or false result. Each method shuts its client's connection manager down in finally, so no
 * client or connection outlives a call. The only shared state is the log tag.
 */
package com.mibedex.updateservice;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class Communicator {
    private static String LOG_TAG = "UpdateService";

    /**
     * Sends the string form of jsonPara as a UTF-8 body and returns the whole response body only
     * on status 200. Any other status, or any caught exception, yields null.
     */
    public static String executeHttpPost(String url, JSONObject jsonPara) {
        String result = null;
        BufferedReader reader = null;
        HttpClient httpClient = new DefaultHttpClient();

        try {
            httpClient.getParams().setParameter("http.useragent", "android");
            HttpPost post = new HttpPost();

            StringEntity se = new StringEntity(jsonPara.toString(), "UTF-8");
            post.setEntity(se);
            post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            // The URL is parsed here, so a malformed url raises URISyntaxException before any
            // request is sent.
            post.setURI(new URI(url));
            //Execute HTTP Post Request
            HttpResponse response = httpClient.execute(post);
            StatusLine statusLine = response.getStatusLine();
            if(statusLine.getStatusCode() != HttpStatus.SC_OK) {
                Log.w(LOG_TAG, "response code:" + statusLine.toString());
                result = null;
            } else {
		// The reader decodes with the platform default charset, not the UTF-8 used for the request
		// body.
		reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                StringBuffer sb = new StringBuffer("");
                String line = "";
                String NL = System.getProperty("line.separator");
                // Each line gets the platform separator appended, so a body "ok" with no trailing
                // newline comes back as "ok\n" where the separator is "\n". CRLF line endings in
                // the body are rewritten the same way.
                while ((line = reader.readLine()) != null) {
                    sb.append(line + NL);
                }
                result = sb.toString();
            }
        } catch (HttpHostConnectException fe) {
            result = null;
            Log.w(LOG_TAG, "Failed to connect host");
        } catch (URISyntaxException use) {
            result = null;
            Log.e(LOG_TAG, "URISyntaxException on executeHttpPost", use);
        } catch (ClientProtocolException cpe) {
            result = null;
            Log.e(LOG_TAG, "ClientProtocolException on executeHttpPost", cpe);
        } catch (UnsupportedEncodingException uee) {
            result = null;
            Log.e(LOG_TAG, "UnsupportedEncodingException on executeHttpPost", uee);
        } catch (IOException ioe) {
            result = null;
            Log.e(LOG_TAG, "IOException on executeHttpPost", ioe);
        } finally {
            // The reader is still null when the status was not 200 or an exception came before
            // reading, hence the check.
            if(reader != null) {
                try{
                    reader.close();
                } catch(IOException e) {
                    Log.d(LOG_TAG, e.toString());
                }
            }
            // Shutting down closes the connections this call opened, and the client is not usable
            // afterwards; this runs on success and failure alike.
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }

    /**
     * Turns automatic redirect handling off so the raw response can be inspected. Returns the
     * Location header value only for status 307, and null for any other status or caught
     * exception, since result stays null in every catch.
     */
    public static String getRedirectedURL(String url) {
        String result = null;
        HttpClient httpClient = new DefaultHttpClient();
        try {
            httpClient.getParams()
                .setParameter("http.useragent", "android")
                .setParameter("http.protocol.handle-redirects", false);
            HttpGet get= new HttpGet();
            get.setURI(new URI(url));
            //Execute HTTP Get Request
            HttpResponse response = httpClient.execute(get);
            StatusLine statusLine = response.getStatusLine();
            Log.v(LOG_TAG, "response code:" + statusLine.toString());
            // Only 307 counts; a 301 or 302 answer also gives null.
            if(statusLine.getStatusCode() == HttpStatus.SC_TEMPORARY_REDIRECT) {
                 Header header = response.getLastHeader("Location");
                 result = header.getValue();
            } else {
                 result = null;
            }
        } catch (HttpHostConnectException fe) {
            Log.w(LOG_TAG, "Failed to connect host");
        } catch (URISyntaxException use) {
            Log.e(LOG_TAG, "URISyntaxException on executeHttpPost", use);
        } catch (ClientProtocolException cpe) {
            Log.e(LOG_TAG, "ClientProtocolException on executeHttpPost", cpe);
        } catch (UnsupportedEncodingException uee) {
            Log.e(LOG_TAG, "UnsupportedEncodingException on executeHttpPost", uee);
        } catch (IOException ioe) {
            Log.e(LOG_TAG, "IOException on executeHttpPost", ioe);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }

    /**
     * Streams a 200 response body into filePath, creating or overwriting the file, and returns
     * true only once the copy has finished. A non-200 status leaves the file untouched and returns
     * false.
     */
    public static boolean downloadFile(String url, String filePath) {
        boolean result = false;

        InputStream is = null;
        OutputStream os = null;
        HttpClient httpClient = new DefaultHttpClient();
        try {
            httpClient.getParams()
                .setParameter("http.useragent", "android");
            HttpGet get= new HttpGet();
            get.setURI(new URI(url));
            //Execute HTTP Get Request
            HttpResponse response = httpClient.execute(get);
            StatusLine statusLine = response.getStatusLine();
            if(statusLine.getStatusCode() != HttpStatus.SC_OK) {
                Log.w(LOG_TAG, "response code:" + statusLine.toString());
                result = false;
            } else {
		is = response.getEntity().getContent();
                // The file is opened only after a 200 status. If copying fails midway, the bytes
                // already written stay at filePath while the method returns false.
                os = new FileOutputStream(new File(filePath));
                Util.copyStream(is, os);
                result = true;
            }


        } catch(ClientProtocolException cpe) {
            Log.w(LOG_TAG, "ClientProtocolException on downloadFile", cpe);
            result = false;
        } catch(IOException ioe) {
            Log.w(LOG_TAG, "IOException on downloadFile", ioe);
            result = false;
        } catch(URISyntaxException use) {
            Log.w(LOG_TAG, "URISyntaxException on downloadFile", use);
            result = false;
        } finally {
            try {
                if(is != null) {
                    is.close();
                }
                if(os != null) {
                    os.close();
                }
            } catch(IOException e) {
                Log.w(LOG_TAG, "IOException on downloadFile", e);
            }
            // Runs after the streams are closed, so the connection is released last.
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }
}
