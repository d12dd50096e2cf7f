/*
 * Uploads an image file as multipart form data with Retrofit and keeps the parsed ResponseImage.
 * All the work happens in the constructor: it builds a client whose base URL is the app's base URL
 * plus url, sends the file under the form field "file" with the stored api key and access token,
 * and waits for the reply. Callers then read the result with getResponse().
 */
package com.welmeria.app.connection;

import android.content.Context;
import android.util.Log;

import com.welmeria.app.model.ResponseImage;
import com.welmeria.app.util.Common;
import com.welmeria.app.util.UrlPreferences;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public class ConnectionImage {

    String crlf;
    String twoHyphens;
    String boundary;
    int bytesRead, bytesAvailable, bufferSize;
    byte[] buffer;
    int maxBufferSize;
    private ResponseImage mResponse;

    public ConnectionImage(Context context, String url, String file) {
        crlf = "\r\n";
        twoHyphens = "--";
        boundary =  "*****";
        maxBufferSize = 4 * 1024 * 1024;
        // Retrofit needs a base URL ending in a slash, so url must end with one; the "./" path on
        // the service then posts to this URL itself.
        String request = UrlPreferences.getBaseUrl(context) + url;
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(request)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ApiService service = retrofit.create(ApiService.class);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        headers.put("x-provider", "image");
        headers.put("x-api-key", Common.getStorage().getString("storageApiKey", ""));
        headers.put("x-access-token", Common.getStorage().getString("storageUser", ""));
        File imageFile = new File(file);
        // The file is labelled image/jpg whatever its real format.
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/jpg"), imageFile);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", imageFile.getName(), requestFile);
        Call<ResponseImage> call = service.getCall(headers, body);
        try {
            // execute() runs synchronously and blocks the calling thread, which on Android must
            // not be the main thread. mResponse stays null after an IOException, and body() is
            // null for a non-2xx reply.
            Response<ResponseImage> response = call.execute();
            mResponse = response.body();
        } catch (IOException e) {
            Log.d("ERROR_IMAGE", e.getMessage());
        }
    }

    private void convertResponse(String info) {
        Gson gson = new Gson();
        Common.logDebug("welmeria", info);
        mResponse = gson.fromJson(info, ResponseImage.class);
    }

    public ResponseImage getResponse() {
        return mResponse;
    }

    private interface ApiService {
        @Multipart
        @POST("./")
        Call<ResponseImage> getCall(@HeaderMap HashMap<String, String> headers, @Part MultipartBody.Part file);
    }
}
