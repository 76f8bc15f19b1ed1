/*
 * Turns a JSON request for one packaging operation into a JSON reply. The suffix of the method
 * name selects make, validate, validatePermission or export, and the request text is read into the
 * matching request class. On success the outcome goes under "result" and on failure the exception
 * message goes under "error"; a suffix that matches none of them returns an empty object.
 */
package com.prirovio.pack.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import io.dcloud.core.logging.IdeLog;

import java.util.HashMap;
import java.util.Map;

public class PackageHandler {

    public String handleRequest(String method, String requestJson) {
        // serializeNulls keeps null map values in the reply, and disableHtmlEscaping leaves
        // characters such as < and = unescaped.
        Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
        JsonObject response = new JsonObject();

        try {
            // The match is on the suffix, so "x/make" selects this branch while a bare "make"
            // matches nothing because the slash is required.
            if (method.endsWith("/make")) {
                PackageMakeRequest request = gson.fromJson(requestJson, PackageMakeRequest.class);
                response.addProperty("result", PackageMaker.makePackage(request).getAbsolutePath());
            } else if (method.endsWith("/validate")) {
                // A JSON syntax error in a validate request is reported as a field error under
                // "result" rather than through the general "error" reply.
                try {

                    PackageValidateRequest request = gson.fromJson(requestJson, PackageValidateRequest.class);
                    Map<String, String> errors = PackageValidator.validate(request);
                    response.add("result", gson.toJsonTree(errors));
                } catch (JsonSyntaxException e) {
                    IdeLog.logError(e);
                    //  com.google.gson.JsonSyntaxException: com.google.gson.JsonSyntaxException: java.lang.IllegalStateException: Expected BEGIN_OBJECT but was STRING at path $.manifast.plus.spashscreen

                    String message = e.getMessage();
                    Map<String, String> errors = new HashMap<String, String>();
                    // For a message ending "at path $.manifast.plus.spashscreen", index points at the space
                    // before "path", index + 8 just past "$." and the request's "manifast." is dropped. The key
                    // becomes manifest.plus.spashscreen and the value is the text before " path".
                    if (message.contains("$.")) {
                        int index = message.indexOf(" path $.");
                        errors.put("manifest." + message.substring(index + 8).replaceFirst("^manifast\\.", ""), message.substring(0, index));
                    } else {
                        errors.put("", message);//这里其实是一个未知的错误，直接网页提示即可，里面可能含有""双引号，必须做处理，否则抛出就是json错误
                    }
                    response.add("result", gson.toJsonTree(errors));
                }

            } else if (method.endsWith("/validatePermission")) {
                PackageValidateRequest request = gson.fromJson(requestJson, PackageValidateRequest.class);
                Map<String, String> errors = PackageValidator.validatePermission(request);
                response.add("result", gson.toJsonTree(errors));

            } else if (method.endsWith("/export")) {
                ExportAppRequest request = gson.fromJson(requestJson, ExportAppRequest.class);
                response.addProperty("result", PackageMaker.export(request).getAbsolutePath());
            }
        } catch (Exception e) {
            IdeLog.logError(e);
            response.addProperty("error", e.getMessage());
        }

        return gson.toJson(response);
    }

}
