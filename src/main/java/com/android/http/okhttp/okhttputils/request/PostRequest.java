/*
 * Builds a POST body from the text parameters collected in BaseRequest plus any files added here.
 * Adding even one file switches the whole body from a URL-encoded form to multipart form data. The
 * text parameters are sent either way.
 */
package com.android.http.okhttp.okhttputils.request;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/****************************************************************************
 * Description:POST 请求，普通参数以表单提交，含文件参数时以 multipart 提交
 ****************************************************************************/
public class PostRequest extends BaseRequest<PostRequest> {

    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    /**
     * Parallel lists: fileKeys[i] is the part name for files[i]. Both are appended together in
     * params(String, File), and a repeated key adds another part.
     */
    private final List<String> fileKeys = new ArrayList<>();
    private final List<File> files = new ArrayList<>();

    public PostRequest(String url) {
        super(url);
    }

    public PostRequest params(String key, File file) {
        fileKeys.add(key);
        files.add(file);
        return this;
    }

    @Override
    protected Request.Builder createRequest() {
        RequestBody body;
        if (files.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (int i = 0; i < paramKeys.size(); i++) {
                form.add(paramKeys.get(i), paramValues.get(i));
            }
            body = form.build();
        } else {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            // Text parameters come first in the multipart body, then the files in the order they
            // were added.
            for (int i = 0; i < paramKeys.size(); i++) {
                multipart.addFormDataPart(paramKeys.get(i), paramValues.get(i));
            }
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                // Each file part uses the file's own name as its filename and the generic
                // octet-stream type. RequestBody.create reads the file when the body is written,
                // so the file must still exist when the request is sent.
                multipart.addFormDataPart(fileKeys.get(i), file.getName(), RequestBody.create(OCTET_STREAM, file));
            }
            body = multipart.build();
        }
        // Request.Builder.url throws IllegalArgumentException if the string is not a valid http or
        // https URL.
        return new Request.Builder().url(url).post(body);
    }
}
