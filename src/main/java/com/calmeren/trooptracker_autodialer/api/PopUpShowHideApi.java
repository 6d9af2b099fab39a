/*
 * Posts a customer number to the server's crmPopupShow endpoint with Volley. The request
 * authenticates with the bearer token and URL prefix stored in the "UserData" preferences, and
 * errors are logged through the debugMode singleton. A separate method parses a JSON reply and,
 * when its status is "success", stores the returned call_id under "pop_up_call_id" in the same
 * preferences.
 */
package com.calmeren.trooptracker_autodialer.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calmeren.trooptracker_autodialer.model.debugMode;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PopUpShowHideApi
{
    /**
     * Supplies preferences, the Volley queue and logging, and is kept for the object's lifetime.
     */
    Context context;

    public PopUpShowHideApi(Context context)
    {
       this.context = context;
    }

    /**
     * Only queues the request and returns at once; exceptions while building it are printed and
     * logged, not thrown.
     */
    public void popUpShow(String number)
    {
        try
        {

            SharedPreferences sharedPreferences = context.getSharedPreferences("UserData", Context.MODE_PRIVATE);
            // Missing keys default to empty strings, so an unset prefix gives the relative url
            // "api/crmPopupShow" and an unset token gives the header "Bearer ".
            final String api_token = sharedPreferences.getString("api_token", "");
            final String api_url_prefix = sharedPreferences.getString("api_url_prefix", "");

            // Each call makes its own queue, and the finished listener below stops it.
            RequestQueue queue = Volley.newRequestQueue(context);
            String url = api_url_prefix + "api/crmPopupShow";
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response)
                        {

                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError volleyError)
                        {
                            debugMode.ourInstance.printInLog(context, "crmPopupShow API Error", String.valueOf(volleyError), "message");
                        }
                    })
            {
                /*
                 * HEADERS AND FORM PARAMETERS OF THE REQUEST
                 * */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError
                {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    headers.put("Authorization", "Bearer " + api_token);
                    return headers;
                }

                // Volley form-encodes this map into the POST body, which matches the Content-Type
                // header above.
                protected Map<String, String> getParams()
                {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("customer_number", number);
                    return params;
                }
            };


            // Each attempt may take up to 90 seconds, with Volley's default retry count and
            // backoff multiplier.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    90000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(stringRequest);
            // Stops this call's queue once its single request finishes, so repeated calls do not
            // leave worker threads running.
            queue.addRequestFinishedListener(finished -> queue.stop());

        } catch (Exception e) {
            e.printStackTrace();

            debugMode.ourInstance.printInLog(context, "crmPopupShow API Exception ", String.valueOf(e), "Log");

        }
    }

    /**
     * Expects JSON with a "status" field; malformed text or a missing field ends in the catch,
     * which only logs.
     */
    void onPostShowPopUp(String result)
    {

        try
        {
            JSONObject jsonObject = new JSONObject(result);
            String status = jsonObject.getString("status");
            debugMode.ourInstance.printInLog(context, "Login API onSuccess", "status " + status, "Log");

            if (status.equals("success"))
            {
                String call_id = jsonObject.getString("call_id");

                SharedPreferences sharedPreferences = context.getSharedPreferences("UserData", Context.MODE_PRIVATE);
                SharedPreferences.Editor callUpdate = sharedPreferences.edit();
                callUpdate.putString("pop_up_call_id", call_id);
                // commit writes synchronously, so the call id is stored before the method returns.
                callUpdate.commit();
            }
        } catch (Exception e)
        {
            debugMode.ourInstance.printInLog(context, "onPostShowPopUp Exception ", String.valueOf(e), "Log");
        }
    }
}
