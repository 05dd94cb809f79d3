package com.cyneren.apis;

import com.cyneren.constants.ApiConstants;
import com.cyneren.constants.Constants;
import com.cyneren.utilities.Utilities;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;

/**
 * Uploads the user's profile picture, the fixed image.jpg file, to the server.
 */
public class UploadApi {

    public UploadApi() {
    }

    /**
     * Blocking; call it off the main thread. True only when the server answers HTTP 200.
     */
    public boolean doUploadImage(String userId, String token) {
        try {
            File file = new File(Utilities.createFile(Constants.IMAGE_NAME, false).getPath());
            HttpClient client = new DefaultHttpClient(new BasicHttpParams());
            HttpPost request = new HttpPost(String.format(ApiConstants.API_UPLOAD_USER_IMG, userId, token));
            request.setEntity(new FileEntity(file, "image/jpeg"));
            HttpResponse response = client.execute(request);
            return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
        } catch (Exception e) {
            return false;
        }
    }
}
