/*
 * Sends the user's approximate location to the app server on an AsyncTask worker thread.
 * doInBackground fills one JSON object in two steps. First come country, city and coordinates from
 * an IP lookup service. Then come coordinates from the device's last known network location, which
 * replace the IP values when available. The object is posted as JSON through Utils.postData, and
 * the reply is only logged.
 */
package com.dalrevik.mod_near_pie.utilities;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.util.Log;

import com.dalrevik.mod_near_pie.AppConstants;

import org.json.JSONObject;

public class LocationUpdator extends AsyncTask<Void, String, String>  implements AppConstants {

    Context context;

    public LocationUpdator(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            JSONObject info = new JSONObject();
            // The order matters: setDeviceLocation runs second so device coordinates overwrite the
            // IP-based ones under the same keys.
            setCountryAndCity(info);
            setDeviceLocation(info);

            String resp = Utils.postData(context, "https://www.sample-app.example/api/users/location", info.toString(), "application/json");
            Log.d("Near Pie", "sending location info result  => " + resp);

        }catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String temp) {
    }


    private void setCountryAndCity(JSONObject info) {
        try {
            String resp  = Utils.getDataFromUrl("http://ip-api.com/json");
            if(resp!=null) {
                JSONObject jsonObject = new JSONObject(resp);
                info.put("country" ,jsonObject.optString("countryCode" , "") );
                info.put("city" ,jsonObject.optString("city" , "") );
                // Coordinates are written only when both are present, while a missing country or
                // city becomes an empty string.
                if(jsonObject.has("lat") && jsonObject.has("lon")) {
                    info.put("latitude" ,jsonObject.optDouble("lat" , 0D) );
                    info.put("langitude" ,jsonObject.optDouble("lon" , 0D) );
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setDeviceLocation(JSONObject info) {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // getLastKnownLocation returns null when no fix is cached, and it throws without
            // location permission. Either way the exception is caught and any IP coordinates stay.
            Location l = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            info.put("latitude" ,l.getLatitude());
            info.put("langitude" ,l.getLongitude());

        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
