/*
 * Sends question-error reports. toBase64 turns a screenshot bitmap into PNG Base64 text, and
 * PerformScreenshotAndUploadError wraps that text with the question's test_sn and a source flag
 * into JSON posted to the server. The response is printed to the console, while network errors and
 * exceptions are dropped without notice.
 */
package com.jalvalia.traffictheorytest;

import android.graphics.Bitmap;
import android.util.Base64;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

public class MyErrorReporting
{
    public static final void PerformScreenshotAndUploadError(String base64,APIUtil.BTT_Dto bttDto,boolean isFromTestScreen)
    {
        try
        {
            JSONObject mainJson = new JSONObject();
            mainJson.put("test_sn",bttDto.test_sn);
            mainJson.put("image",base64);
            mainJson.put("os_type","ANDROID");

            // The boolean is sent as the string "YES" or "NO"; the display screen passes false.
            if(isFromTestScreen)
            {
                mainJson.put("isFromTestScreen","YES");
            }
            else
            {
                mainJson.put("isFromTestScreen","NO");
            }

            AndroidNetworking.post("https://www.quizserver.example/projects/lta/traffic_theory_test_system.php")
                    .addBodyParameter("action", "POST_ERROR_IN_QUESTION_WITH_IMAGE")
                    .addBodyParameter("input",mainJson.toString())
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .getAsString(new StringRequestListener()
                    {
                        @Override
                        public void onResponse(String outPut)
                        {
                            System.out.println(outPut);
                        }

                        @Override
                        public void onError(ANError anError)
                        {

                        }
                    });
        }
        catch(Exception ex)
        {

        }
    }

    /**
     * PNG is lossless, so the quality value of 100 has no effect. Base64.DEFAULT adds line breaks
     * within the output, which then becomes the JSON "image" value.
     */
    public static final String toBase64(Bitmap bitmap)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] byteArrayImage = baos.toByteArray();
        return Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
    }
}
